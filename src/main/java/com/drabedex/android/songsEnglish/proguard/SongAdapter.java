/*
 * Shows SongEntity search results in a ListView; a tap converts the whole result list to
 * FileModels and hands it, with the tapped position, to AppUtils.playFileList. Row views are
 * recycled, and each bind replaces the click listener so a recycled row plays its new position.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Search results (SearchActivity): title and category per row; a tap plays the results from
 * that song.
 */
public class SongAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Held by reference; a tap converts the list as it stands at tap time, not at bind time.
     */
    private final List<SongEntity> songs;

    public SongAdapter(Context context, List<SongEntity> songs) {
        this.context = context;
        this.songs = songs;
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search, parent, false);
        }
        SongEntity song = songs.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(song.getTitle());
        ((TextView) convertView.findViewById(R.id.item_cat)).setText(song.getCatName());
        // The listener captures the final position and reads songs only when clicked.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.playFileList(toFileModels(songs), context, position);
            }
        });
        return convertView;
    }

    /**
     * The songs as the player's files, in the same order.
     */
    static List<FileModel> toFileModels(List<SongEntity> songs) {
        // Unlike PlayHelperImpl.toFileModels, no progress, status or pause flag is set here, and
        // no download records are read.
        List<FileModel> files = new ArrayList<FileModel>();
        for (SongEntity song : songs) {
            FileModel file = new FileModel();
            // The song's conid serves as both file id and content id.
            file.setFileid(song.getConid());
            file.setConid(song.getConid());
            file.setCatid(song.getCatid());
            file.setCatName(song.getCatName());
            file.setImg(song.getPic_s());
            file.setName(song.getTitle());
            file.setUrl(song.getPlayurl());
            // Update time is the current time in milliseconds, as text.
            file.setUpdateTime(new Date().getTime() + "");
            file.setDownloadPerSize("");
            files.add(file);
        }
        return files;
    }
}
