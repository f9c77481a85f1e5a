/*
 * Pages a fixed list of fragments in a ViewPager. The constructor installs the object as both the
 * pager's adapter and its page-change listener, so paging works as soon as it is built. Selection
 * events go to an optional PageChangeListener set later, and scroll events are ignored.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.List;

/**
 * Shows the given fragments as the pages of a ViewPager (it sets itself as the pager's adapter)
 * and tells its PageChangeListener which page is selected.
 */
public class FragmentPagerController extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /**
     * Kept as passed, not copied; getCount and getItem read it directly, so pager positions map
     * one to one onto list indexes.
     */
    private final List<Fragment> fragments;
    private PageChangeListener pageChangeListener;

    public FragmentPagerController(FragmentManager fragmentManager, ViewPager viewPager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
        viewPager.setAdapter(this);
        viewPager.addOnPageChangeListener(this);
    }

    public void setPageChangeListener(PageChangeListener pageChangeListener) {
        this.pageChangeListener = pageChangeListener;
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
        // The listener is null until setPageChangeListener is called, and any selection before
        // then is dropped.
        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public interface PageChangeListener {
        void onPageSelected(int position);
    }
}
