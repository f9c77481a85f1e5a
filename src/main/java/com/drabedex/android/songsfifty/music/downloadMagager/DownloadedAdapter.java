package com.drabedex.android.songsfifty.music.downloadMagager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.SongListAdapter;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.MusicFileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Downloaded music with its length, and a check mark per row in edit mode. editMap (by URL) shows
 * a row's check mark, checkedMap (by URL) checks it, and selectedList follows checkedMap on every
 * notifyDataSetChanged.
 */
public class DownloadedAdapter extends BaseAdapter {

    protected final Context context;
    public final List<MusicFileModel> dataList;
    public final Map<String, Boolean> editMap = new HashMap<String, Boolean>();
    public final Map<String, Boolean> checkedMap = new HashMap<String, Boolean>();
    public final List<MusicFileModel> selectedList = new ArrayList<MusicFileModel>();

    public DownloadedAdapter(Context context, List<MusicFileModel> dataList) {
        this.context = context;
        this.dataList = dataList;
    }

    @Override
    public void notifyDataSetChanged() {
        keepSelected(dataList, checkedMap, selectedList);
        super.notifyDataSetChanged();
    }

    /**
     * Adds each row checked in the map to the selection and drops each row unchecked there, by
     * URL; rows without an entry are left as they are. Reads a copy of the rows, which a delete
     * may be shrinking meanwhile.
     */
    static void keepSelected(List<MusicFileModel> rows, Map<String, Boolean> checked, List<MusicFileModel> selected) {
        for (MusicFileModel row : new ArrayList<MusicFileModel>(rows)) {
            Boolean on = row == null ? null : checked.get(row.getUrl());
            if (on == null) {
                continue;
            }
            int at = -1;
            for (int i = 0; i < selected.size() && at < 0; i++) {
                if (String.valueOf(row.getUrl()).equals(String.valueOf(selected.get(i).getUrl()))) {
                    at = i;
                }
            }
            if (on && at < 0) {
                selected.add(row);
            } else if (!on && at >= 0) {
                selected.remove(at);
            }
        }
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
            convertView = LayoutInflater.from(context).inflate(R.layout.item_song_check, parent, false);
        }
        MusicFileModel model = dataList.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(model.getName());
        SongListAdapter.showCheck((ImageView) convertView.findViewById(R.id.down_img),
                editMap.get(model.getUrl()), checkedMap.get(model.getUrl()));
        String length = model.getCount_time();
        ((TextView) convertView.findViewById(R.id.down_ok)).setText(length == null ? "" : length);
        return convertView;
    }
}
