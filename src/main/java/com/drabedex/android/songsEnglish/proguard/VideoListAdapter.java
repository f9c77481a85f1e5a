/*
 * Lists the player's files by name in a ListView and colours one row, the position last passed to
 * setSelectedPosition, amber while the others stay white. Nothing is highlighted until a position
 * is set, since -1 matches no row.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.FileModel;

import java.util.List;

/**
 * The video player's side list: one title per row, the playing one coloured.
 */
public class VideoListAdapter extends BaseAdapter {

    private final Context context;
    public final List<FileModel> dataList;
    private int selectedPosition = -1;

    public VideoListAdapter(Context context, List<FileModel> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    /**
     * Only stores the position; the caller must call notifyDataSetChanged for visible rows to
     * recolour.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_list, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.item_title);
        title.setText(dataList.get(position).getName());
        // Colours are ARGB: 0xFFFFB300 for the selected row, opaque white for the rest; both
        // branches set a colour because a recycled row keeps its old one.
        title.setTextColor(position == selectedPosition ? 0xFFFFB300 : 0xFFFFFFFF);
        return convertView;
    }
}
