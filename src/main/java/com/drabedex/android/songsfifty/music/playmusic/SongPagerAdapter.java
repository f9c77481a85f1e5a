/*
 * Pairs a fixed list of SongPageFragment pages with a ViewPager. The constructor attaches this
 * object as both the pager's adapter and its page listener, so constructing it completes the
 * setup. Each page selection is sent as a broadcast limited to this app's package. The scroll
 * callbacks do nothing.
 */
package com.drabedex.android.songsfifty.music.playmusic;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * Shows the category pages of MusicActivity in its ViewPager (it sets itself as the pager's
 * adapter) and broadcasts action.page with the selected page, counted from 1, as "position".
 */
public class SongPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    private final Context context;
    private final List<SongPageFragment> fragments;

    public SongPagerAdapter(Context context, FragmentManager fragmentManager, ViewPager viewPager,
                            List<SongPageFragment> fragments) {
        super(fragmentManager);
        this.context = context;
        this.fragments = fragments;
        // The fields are set first because the pager may call getCount and getItem as soon as the
        // adapter is attached.
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void onPageSelected(int position) {
        Intent intent = new Intent("action.page");
        // setPackage limits delivery to receivers in this package.
        intent.setPackage("com.drabedex.android.songsfifty");
        // The index is sent one higher, so the first page arrives as 1.
        intent.putExtra("position", position + 1);
        context.sendBroadcast(intent);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
