package com.drabedex.android.songsfifty.banner;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.ImageLoader;

/**
 * One page of a ConvenientBanner: the picture at a URL, stretched over the page.
 */
public class BannerPageHolder {

    private ImageView imageView;

    public View createView(Context context) {
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    public void updateUI(Context context, String url) {
        ImageLoader.loadImage(context, imageView, url, R.drawable.banner_default, R.drawable.banner_default);
    }
}
