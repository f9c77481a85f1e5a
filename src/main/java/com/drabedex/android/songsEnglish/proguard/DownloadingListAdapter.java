package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.FileModel;

import java.util.List;

/**
 * Unfinished downloads, each with its state ("等待", the percent, "错误", "已下载") and a check
 * mark in edit mode. checkStates (by URL) shows a row's check mark, checkedStates (by URL) checks
 * it, and selectedItems follows checkedStates on every notifyDataSetChanged.
 */
public class DownloadingListAdapter extends SongListAdapter {

    public DownloadingListAdapter(Context context, List<FileModel> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_song_check, parent, false);
        }
        FileModel model = items.get(position);
        ((TextView) convertView.findViewById(R.id.item_title)).setText(model.getName());
        showCheck((ImageView) convertView.findViewById(R.id.down_img),
                checkStates.get(model.getUrl()), checkedStates.get(model.getUrl()));
        boolean running = model.getStatus() == 3 && model.getProgress() < 100;
        convertView.findViewById(R.id.loading_view).setVisibility(running ? View.VISIBLE : View.GONE);
        ((TextView) convertView.findViewById(R.id.down_ok))
                .setText(stateText(model.getStatus(), model.getProgress()));
        return convertView;
    }

    /**
     * A download's state in words: "已下载" when done, "错误" after a failure, "等待" while
     * queued (status 1 or progress -1), else its percent.
     */
    public static String stateText(int status, int progress) {
        if (progress >= 100 || status == 6) {
            return "已下载";
        } else if (status == 5) {
            return "错误";
        } else if (status == 1 || progress < 0) {
            return "等待";
        }
        return progress + "%";
    }
}
