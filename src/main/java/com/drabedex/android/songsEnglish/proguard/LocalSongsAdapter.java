/*
 * Backs a list with FileModel items, showing each one's name in the item_title TextView of a row
 * inflated from the given layout. The list is held as passed, so the count and the rows follow its
 * current contents.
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
 * The downloaded songs (LocalSongsActivity), one title per row in the given layout.
 */
public class LocalSongsAdapter extends BaseAdapter {

    private final Context context;
    private final List<FileModel> songs;
    private final int layoutId;

    public LocalSongsAdapter(Context context, List<FileModel> songs, int layoutId) {
        this.context = context;
        this.songs = songs;
        this.layoutId = layoutId;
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
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when there is none to recycle; inflating with attach false leaves
        // adding the row to the list view itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_title)).setText(songs.get(position).getName());
        return convertView;
    }
}
