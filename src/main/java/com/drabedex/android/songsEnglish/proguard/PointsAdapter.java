/*
 * Adapts a list of Points to ListView rows, recycling row views and filling title, date and points
 * from each entry. The list is the caller's own object rather than a copy, so changes to it show
 * after notifyDataSetChanged.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.Points;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The points ledger (UserCoreListActivity): what each entry was for, its date and its points.
 */
public class PointsAdapter extends BaseAdapter {

    private final Context context;
    private final List<Points> points;

    public PointsAdapter(Context context, List<Points> points) {
        this.context = context;
        this.points = points;
    }

    @Override
    public int getCount() {
        return points.size();
    }

    @Override
    public Object getItem(int position) {
        return points.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the position, so ids change when entries are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the ListView supplies one; otherwise inflates item_points
        // without attaching it to the parent.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_points, parent, false);
        }
        // Example: update_time "1500000000" becomes 1500000000000 ms, formatted in the device's
        // time zone as yyyy-MM-dd HH:mm; non-numeric text throws NumberFormatException.
        Points entry = points.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(entry.getOper());
        // update_time is Unix seconds as text
        ((TextView) convertView.findViewById(R.id.points_date)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
                .format(new Date(Long.parseLong(entry.getUpdate_time()) * 1000L)));
        ((TextView) convertView.findViewById(R.id.points_num)).setText(entry.getPoint());
        return convertView;
    }
}
