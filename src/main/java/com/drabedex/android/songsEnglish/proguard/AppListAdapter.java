/*
 * Binds a list of SongEntity records to item_app rows for a ListView-style AdapterView. Each row
 * shows the title, an open or download label chosen by catid, and the small picture loaded through
 * ImageLoader.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.domain.SongEntity;

import java.util.List;

/**
 * Recommended apps (MyAppActivity): icon, name, and "打开" for an installed app (catid 1) or
 * "下载" for one to get.
 */
public class AppListAdapter extends BaseAdapter {

    private final Context context;
    private final List<SongEntity> apps;

    public AppListAdapter(Context context, List<SongEntity> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    @Override
    public Object getItem(int position) {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates only when no recycled view is given; the findViewById lookups below run on
            // every bind.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_app, parent, false);
        }
        SongEntity app = apps.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(app.getTitle());
        ((TextView) convertView.findViewById(R.id.app_state)).setText(app.getCatid() == 1 ? "打开" : "下载");
        ImageLoader.loadImage(context, (ImageView) convertView.findViewById(R.id.app_icon), app.getPic_s(),
                R.drawable.item_loading, R.drawable.item_loading);
        return convertView;
    }
}
