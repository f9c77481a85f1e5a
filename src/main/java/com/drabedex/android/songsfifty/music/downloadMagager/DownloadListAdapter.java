package com.drabedex.android.songsfifty.music.downloadMagager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.DownloadingListAdapter;
import com.drabedex.android.songsEnglish.proguard.SongListAdapter;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.MusicFileModel;

import java.util.Iterator;
import java.util.List;

/**
 * Music downloads under way, each with its state ("等待", the percent, "错误", "已下载") and a
 * spinner while it runs, and a check mark in edit mode. editMap (by URL) shows a row's check mark,
 * checkedMap (by URL) checks it, and selectedList follows checkedMap on every
 * notifyDataSetChanged.
 */
public class DownloadListAdapter extends DownloadedAdapter {

    /**
     * A row's views, kept as the row view's tag.
     */
    public static class ViewHolder {
        public TextView titleText;
        public ImageView checkImage;
        public TextView statusText;
        public View loadingView;
    }

    public DownloadListAdapter(Context context, List<MusicFileModel> dataList) {
        super(context, dataList);
    }

    /**
     * Marks the downloads of this URL finished.
     */
    public void markFinished(String url) {
        for (MusicFileModel model : dataList) {
            if (model.getUrl() != null && model.getUrl().equals(url)) {
                model.setProgress(100);
                model.setStatus(6);
            }
        }
    }

    /**
     * Takes the finished downloads of this URL out of the list, its maps and the selection.
     */
    public void removeFinished(String url) {
        for (Iterator<MusicFileModel> it = dataList.iterator(); it.hasNext(); ) {
            MusicFileModel model = it.next();
            if (model.getUrl() != null && model.getUrl().equals(url) && model.getProgress() >= 100) {
                it.remove();
                selectedList.remove(model);
            }
        }
        editMap.remove(url);
        checkedMap.remove(url);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_song_check, parent, false);
            holder = new ViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.item_title);
            holder.checkImage = (ImageView) convertView.findViewById(R.id.down_img);
            holder.statusText = (TextView) convertView.findViewById(R.id.down_ok);
            holder.loadingView = convertView.findViewById(R.id.loading_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MusicFileModel model = dataList.get(position);
        holder.titleText.setText(model.getName());
        SongListAdapter.showCheck(holder.checkImage, editMap.get(model.getUrl()), checkedMap.get(model.getUrl()));
        int status = model.getStatus();
        int progress = model.getProgress();
        holder.statusText.setVisibility(View.VISIBLE);
        holder.statusText.setText(DownloadingListAdapter.stateText(status, progress));
        holder.loadingView.setVisibility(status == 5 || status == 6 || progress >= 100 ? View.GONE : View.VISIBLE);
        return convertView;
    }
}
