package com.drabedex.android.songsfifty.banner;

/**
 * Told which page (an index into the banner's list) of a ConvenientBanner was tapped.
 */
public interface BannerItemClickListener {
    void onItemClick(int position);
}
