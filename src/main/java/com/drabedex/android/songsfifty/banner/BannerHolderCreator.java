package com.drabedex.android.songsfifty.banner;

/**
 * Makes the holder (a BannerPageHolder) of each page of a ConvenientBanner.
 */
public interface BannerHolderCreator {
    Object createHolder();
}
