/*
 * Binds FileModels to RecyclerView rows through BaseRecyclerAdapter, colouring each title by the
 * selected position and handing the download indicator to FileModelAdapter.showDownloadState. Taps
 * on a row's download image go to the inherited onDownloadClickListener with the bound position
 * and item.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.FileModel;

import java.util.List;

/**
 * The list below the video: title and download state per row, the playing one coloured; the
 * row's download button is handed to the OnDownloadClickListener.
 */
public class VideoRecyclerAdapter extends BaseRecyclerAdapter<FileModel> {

    private int selectedPosition = -1;

    public VideoRecyclerAdapter(Context context, List<FileModel> items, int... layoutIds) {
        super(context, items, layoutIds);
    }

    /**
     * Only stores the position; rows take the new colour when they are next bound.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    protected void bindData(final SongViewHolder holder, final int position, final FileModel item) {
        TextView title = (TextView) holder.getView(R.id.item_title);
        title.setText(item.getName());
        title.setTextColor(position == selectedPosition ? 0xFFE65100 : 0xFF333333);
        FileModelAdapter.showDownloadState(holder, item);
        // A fresh listener per bind captures this row's position and item; while no listener is
        // set, taps do nothing.
        holder.getView(R.id.down_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDownloadClickListener != null) {
                    onDownloadClickListener.onDownloadClick(v, position, item);
                }
            }
        });
    }
}
