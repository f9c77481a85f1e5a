/*
 * Binds each song row: the title, and one of three download indicators worked out from status and
 * progress. The title is coloured when the row's sid equals the one set by setSelectedSid. A song
 * with progress 100 or more shows the finish image. Otherwise a text label is chosen; when none
 * applies, the download-state image shows. A click on that image passes the view, position and
 * item to the base class's onDownloadClickListener, if one is set.
 */
package com.drabedex.android.songsfifty.music.playmusic;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.BaseRecyclerAdapter;
import com.drabedex.android.songsEnglish.proguard.SongViewHolder;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.MusicFileModel;

import java.util.List;

/**
 * MusicActivity's song list: title (the playing song, by sid, coloured) and download state per
 * row: the finished mark, "等待", the percent, "错误", or the download button, which is handed to
 * the OnDownloadClickListener.
 */
public class MusicSongAdapter extends BaseRecyclerAdapter<MusicFileModel> {

    private String selectedSid;

    public MusicSongAdapter(Context context, List<MusicFileModel> items, int... layoutIds) {
        super(context, items, layoutIds);
    }

    public void setSelectedSid(String sid) {
        selectedSid = sid;
    }

    @Override
    protected void bindData(SongViewHolder holder, final int position, final MusicFileModel item) {
        TextView title = (TextView) holder.getView(R.id.item_title);
        title.setText(item.getName());
        // While no sid is set, no row is coloured.
        boolean playing = selectedSid != null && selectedSid.equals(item.getSid());
        title.setTextColor(playing ? 0xFFE65100 : 0xFF333333);
        int status = item.getStatus();
        int progress = item.getProgress();
        String text = null;
        // Progress is checked before status. For example, status 5 with progress 100 shows the
        // finish mark, not "错误".
        boolean finished = progress >= 100;
        if (!finished) {
            if (status == 5) {
                text = "错误";
            } else if (status == 1 || progress < 0) {
                text = "等待";
            } else if (status == 3) {
                text = progress + "%";
            }
        }
        holder.setVisibility(R.id.image_music_download_finish, finished ? View.VISIBLE : View.GONE);
        // Other statuses with progress 0 to 99 leave text null and show the download image. For
        // example, status 0 with progress 40 shows the button.
        holder.setVisibility(R.id.image_download_state, !finished && text == null ? View.VISIBLE : View.GONE);
        TextView progressText = (TextView) holder.getView(R.id.text_download_process);
        progressText.setVisibility(text != null ? View.VISIBLE : View.GONE);
        progressText.setText(text);
        // The listener is set on every bind so a recycled view reports its current position and
        // item.
        holder.getView(R.id.image_download_state).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDownloadClickListener != null) {
                    onDownloadClickListener.onDownloadClick(v, position, item);
                }
            }
        });
    }
}
