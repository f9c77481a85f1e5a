/*
 * Binds each age category to a grid cell: its catname goes into news_title and its catpic is
 * loaded into news_pic, with item_loading1 given as both of the image loader's drawable arguments.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.domain.AgeEntity;

import java.util.List;

/**
 * The video age categories (MP4SongsActivity's grid): picture and name per cell.
 */
public class Mp4SongsAdapter extends BaseRecyclerAdapter<AgeEntity> {

    /**
     * The layout ids are handed to the base adapter unchanged.
     */
    public Mp4SongsAdapter(Context context, List<AgeEntity> items, int... layoutIds) {
        super(context, items, layoutIds);
    }

    @Override
    protected void bindData(SongViewHolder holder, int position, AgeEntity item) {
        ((TextView) holder.getView(R.id.news_title)).setText(item.getCatname());
        ImageLoader.loadImage(context, (ImageView) holder.getView(R.id.news_pic), item.getCatpic(),
                R.drawable.item_loading1, R.drawable.item_loading1);
    }
}
