/*
 * A FrameLayout that stacks a ViewPager and a row of dots, driven by a main-thread Handler.
 * setPages keeps the caller's list as source, and syncPages copies it into pages only when the
 * contents differ, then rebuilds the adapter and dots and resets the position. With looping on and
 * two or more pages, the adapter reports LOOP_ROUNDS copies of the pages and maps each item back
 * to a page by modulo. turnTask reposts itself every turningTime for as long as turning stays
 * true.
 */
package com.drabedex.android.songsfifty.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A paging banner of pictures with a row of indicator dots. Pages come from the list of URLs
 * handed to setPages(creator, urls); the banner shows a copy of it and picks up changes to that
 * list whenever it turns a page or starts turning. startTurning(ms) turns a page every ms,
 * stopTurning() stops.
 */
public class ConvenientBanner extends FrameLayout {

    /**
     * This is the only alignment, and setPageIndicatorAlign centers the dots whatever value it is
     * given.
     */
    public enum PageIndicatorAlign {
        CENTER_HORIZONTAL
    }

    /** With looping, the pager holds this many rounds of the pages and starts in the middle. */
    private static final int LOOP_ROUNDS = 1000;

    private final ViewPager viewPager;
    private final LinearLayout indicatorLayout;
    private final List<ImageView> indicators = new ArrayList<ImageView>();
    private final List<String> pages = new ArrayList<String>();
    private final BannerAdapter adapter = new BannerAdapter();
    /**
     * Uses the main looper, so turnTask always moves the pager on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The caller's own list, held by reference and compared on every sync; pages is the copy the
     * adapter shows.
     */
    private List<String> source;
    private BannerHolderCreator holderCreator;
    private BannerItemClickListener itemClickListener;
    private int[] indicatorIds;
    private boolean canLoop;
    private boolean turning;
    private long turningTime;

    private final Runnable turnTask = new Runnable() {
        @Override
        public void run() {
            // A run that was already dequeued when stopTurning ran ends here without reposting.
            if (!turning) {
                return;
            }
            // When the source has changed, syncPages has already jumped to the first page, so this
            // tick does not also advance.
            if (!syncPages()) {
                int next = viewPager.getCurrentItem() + 1;
                // Past the last item (the end of all rounds, or the last page without looping),
                // the pager jumps back to startItem without animation. For example, three pages
                // without looping go 0, 1, 2, then back to 0.
                if (next < adapter.getCount()) {
                    viewPager.setCurrentItem(next);
                } else {
                    viewPager.setCurrentItem(startItem(), false);
                }
            }
            handler.postDelayed(this, turningTime);
        }
    };

    public ConvenientBanner(Context context) {
        this(context, null);
    }

    public ConvenientBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(context);
        viewPager.setAdapter(adapter);
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorLayout = new LinearLayout(context);
        indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
        // 8dp in pixels, for example 16px at density 2.
        int margin = (int) (8 * getResources().getDisplayMetrics().density);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        params.bottomMargin = margin;
        addView(indicatorLayout, params);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The dots follow every page change, whether it comes from a swipe or from
                // turnTask.
                updateIndicators();
            }
        });
    }

    /**
     * Shows the pictures at urls, each page made by a holder from creator.
     */
    public ConvenientBanner setPages(BannerHolderCreator creator, List<String> urls) {
        this.holderCreator = creator;
        this.source = urls;
        // Clearing pages first makes the following sync rebuild for any non-empty source, even one
        // equal to what is already shown.
        pages.clear();
        syncPages();
        return this;
    }

    /**
     * The indicator dots: ids[0] for the other pages, ids[1] for the current one.
     */
    public ConvenientBanner setPageIndicator(int[] ids) {
        // ids must hold at least two drawable ids, because updateIndicators reads index 0 and
        // index 1.
        this.indicatorIds = ids;
        buildIndicators();
        return this;
    }

    public ConvenientBanner setPageIndicatorAlign(PageIndicatorAlign align) {
        indicatorLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        return this;
    }

    public ConvenientBanner setOnItemClickListener(BannerItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    /**
     * Turns to the next page every turningTime ms until stopTurning() is called.
     */
    public void startTurning(long turningTime) {
        // Removing the pending task first stops a repeated call from queuing two chains of
        // turnTask.
        handler.removeCallbacks(turnTask);
        this.turningTime = turningTime;
        turning = true;
        syncPages();
        handler.postDelayed(turnTask, turningTime);
    }

    /**
     * Stops turning.
     */
    public void stopTurning() {
        turning = false;
        handler.removeCallbacks(turnTask);
    }

    public void setCanLoop(boolean canLoop) {
        this.canLoop = canLoop;
        // canLoop changes getCount, so the adapter is refreshed and the pager is set to the first
        // page's item under the new count.
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(startItem(), false);
    }

    /**
     * Copies the caller's list into the pages when it has changed, and starts over at the first
     * page. Returns whether it did.
     */
    private boolean syncPages() {
        // List.equals treats the same URLs in the same order as unchanged. A null source, meaning
        // setPages was never called, is never synced.
        if (source == null || pages.equals(source)) {
            return false;
        }
        pages.clear();
        pages.addAll(source);
        adapter.notifyDataSetChanged();
        buildIndicators();
        viewPager.setCurrentItem(startItem(), false);
        return true;
    }

    private boolean looping() {
        // A single page does not loop, so it cannot be swiped past itself.
        return canLoop && pages.size() > 1;
    }

    /** The pager item that shows the first page. */
    private int startItem() {
        // For example, three looping pages start at 3 * 500 = 1500, which is page 0 (1500 % 3) and
        // leaves room to move in both directions.
        return looping() ? pages.size() * (LOOP_ROUNDS / 2) : 0;
    }

    private int pageOf(int item) {
        // For example, item 1504 with three pages is page 1504 % 3 = 1. Without looping, the item
        // and the page are the same number.
        return pages.isEmpty() ? 0 : item % pages.size();
    }

    private void buildIndicators() {
        indicatorLayout.removeAllViews();
        indicators.clear();
        // Without ids no dots are made, so indicators stays empty and updateIndicators changes
        // nothing.
        if (indicatorIds == null) {
            return;
        }
        // 3dp in pixels, added on each side of every dot.
        int padding = (int) (3 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pages.size(); i++) {
            ImageView dot = new ImageView(getContext());
            dot.setPadding(padding, 0, padding, 0);
            indicatorLayout.addView(dot);
            indicators.add(dot);
        }
        updateIndicators();
    }

    private void updateIndicators() {
        int current = pageOf(viewPager.getCurrentItem());
        for (int i = 0; i < indicators.size(); i++) {
            // The current page's dot gets ids[1] and every other dot gets ids[0].
            indicators.get(i).setImageResource(indicatorIds[i == current ? 1 : 0]);
        }
    }

    private class BannerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return looping() ? pages.size() * LOOP_ROUNDS : pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes notifyDataSetChanged drop and recreate every page
            // view, so new URLs show.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int item) {
            // The page index is fixed when the view is made, so a click reports the index in
            // pages, not the pager item.
            final int page = pageOf(item);
            // The creator must return a BannerPageHolder, or this cast throws.
            BannerPageHolder holder = (BannerPageHolder) holderCreator.createHolder();
            View view = holder.createView(getContext());
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(page);
                    }
                }
            });
            container.addView(view);
            holder.updateUI(getContext(), pages.get(page));
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int item, Object object) {
            container.removeView((View) object);
        }
    }
}
