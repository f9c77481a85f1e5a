package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.FileModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Favourites and downloaded songs, with a check mark per row in edit mode. checkStates (by URL)
 * shows a row's check mark, checkedStates (by URL) checks it, and selectedItems follows
 * checkedStates on every notifyDataSetChanged.
 */
public class SongListAdapter extends BaseAdapter {

    protected final Context context;
    public final List<FileModel> items;
    public final Map<String, Boolean> checkStates = new HashMap<String, Boolean>();
    public final Map<String, Boolean> checkedStates = new HashMap<String, Boolean>();
    public final List<FileModel> selectedItems = new ArrayList<FileModel>();

    public SongListAdapter(Context context, List<FileModel> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void notifyDataSetChanged() {
        keepSelected(items, checkedStates, selectedItems);
        super.notifyDataSetChanged();
    }

    /**
     * Adds each row checked in the map to the selection and drops each row unchecked there, by
     * URL; rows without an entry are left as they are.
     */
    static void keepSelected(List<FileModel> items, Map<String, Boolean> checked, List<FileModel> selected) {
        for (FileModel item : new ArrayList<FileModel>(items)) {
            Boolean on = item == null ? null : checked.get(item.getUrl());
            if (on == null) {
                continue;
            }
            int at = -1;
            for (int i = 0; i < selected.size() && at < 0; i++) {
                if (String.valueOf(item.getUrl()).equals(String.valueOf(selected.get(i).getUrl()))) {
                    at = i;
                }
            }
            if (on && at < 0) {
                selected.add(item);
            } else if (!on && at >= 0) {
                selected.remove(at);
            }
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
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
        FileModel model = items.get(position);
        // A shown row starts unchecked: MyFavActivity's tap flips the entry it reads here.
        if (!checkedStates.containsKey(model.getUrl())) {
            checkedStates.put(model.getUrl(), false);
        }
        ((TextView) convertView.findViewById(R.id.item_title)).setText(model.getName());
        showCheck((ImageView) convertView.findViewById(R.id.down_img),
                checkStates.get(model.getUrl()), checkedStates.get(model.getUrl()));
        TextView stateText = (TextView) convertView.findViewById(R.id.down_ok);
        stateText.setText(model.getProgress() >= 100 ? "已下载" : "");
        return convertView;
    }

    /**
     * The check mark shows while shown is true, filled while checked is true.
     */
    public static void showCheck(ImageView check, Boolean shown, Boolean checked) {
        check.setVisibility(Boolean.TRUE.equals(shown) ? View.VISIBLE : View.GONE);
        check.setImageResource(Boolean.TRUE.equals(checked) ? R.drawable.check_on : R.drawable.check_off);
    }
}
