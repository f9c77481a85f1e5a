package com.drabedex.android.songsfifty.common;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Shows network images in ImageViews through Universal Image Loader, cached in memory and on disk.
 */
public class ImageLoader {

    /**
     * Sets up Universal Image Loader once; MyApplication calls it at start, since other code (FavAdapter)
     * uses the library directly. loadImage calls it too.
     */
    public static void init(Context context) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited()) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true).cacheOnDisk(true).build();
            loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                    .defaultDisplayImageOptions(options).build());
        }
    }

    /**
     * Shows the image at url in imageView: loadingResId while it loads, errorResId when the url is
     * empty or the load fails (0 shows nothing).
     */
    public static void loadImage(Context context, ImageView imageView, String url,
                                 int loadingResId, int errorResId) {
        init(context);
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingResId)
                .showImageForEmptyUri(errorResId)
                .showImageOnFail(errorResId)
                .cacheInMemory(true).cacheOnDisk(true).build();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance()
                .displayImage(url, imageView, options);
    }

    public static void loadImage(Context context, ImageView imageView, String url) {
        loadImage(context, imageView, url, 0, 0);
    }
}
