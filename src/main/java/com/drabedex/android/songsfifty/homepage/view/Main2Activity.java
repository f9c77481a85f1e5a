/*
 * Runs the home screen, which shows a looping banner over a list of downloadable songs and keeps
 * both in step with the song-loading and download events it receives on the EventBus. onCreate
 * registers for events, creates the lists and a PlayHelperImpl presenter that gets this activity
 * as its HomeView, and then builds the list, its header and the banner. The HomeView callbacks
 * refill those same list objects in place, and the adapter and banner read from them.
 * FileModelEvent messages with tag 2 update download state in the list's models and on-screen
 * rows. BaseEvent messages with tag 1 switch between the list and the loading or failure
 * placeholder, and two back presses within 2 s close the app.
 */
package com.drabedex.android.songsfifty.homepage.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.FileModelAdapter;
import com.drabedex.android.songsEnglish.proguard.PlayHelper;
import com.drabedex.android.songsEnglish.proguard.PlayHelperImpl;
import com.drabedex.android.songsEnglish.proguard.ColorDividerDecoration;
import com.drabedex.android.songsEnglish.proguard.SongViewHolder;
import com.drabedex.android.songsfifty.CommonWebActivity;
import com.drabedex.android.songsfifty.MainBaseActivity;
import com.drabedex.android.songsfifty.MyApplication;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SearchActivity;
import com.drabedex.android.songsfifty.banner.ConvenientBanner;
import com.drabedex.android.songsfifty.banner.BannerHolderCreator;
import com.drabedex.android.songsfifty.banner.BannerPageHolder;
import com.drabedex.android.songsfifty.banner.BannerItemClickListener;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.down.ServiceSongData;
import com.drabedex.android.songsfifty.internal.util.LogUtil;
import com.drabedex.android.songsfifty.localsongs.view.LocalSongsActivity;
import com.drabedex.android.songsfifty.mp4allsongs.view.MP4SongsActivity;
import com.drabedex.android.songsfifty.music.playmusic.MusicActivity;
import com.drabedex.android.songsfifty.view.DonutProgress;
import com.drabedex.android.songsfifty.view.TitleBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the presenter's HomeView and as the single click listener for the search icon, the reset
 * button and the four header layouts, and onClick routes each click by view id.
 */
public class Main2Activity extends MainBaseActivity implements View.OnClickListener, HomeView{
    private TitleBar titleBar;
    LinearLayout noTextLayout;
    TextView userDownloadName;
    TextView resetDownload;
    /**
     * songList only decides, in initRecyclerView, whether the placeholder shows. fileList is the
     * list object the adapter renders, so it is refilled in place and never reassigned.
     */
    List<SongEntity> songList;
    List<FileModel> fileList;
    private PlayHelper presenter;
    private RecyclerView recyclerView;
    private FileModelAdapter adapter;
    /**
     * Static, so all instances of this activity share one back-press window. The main thread sets
     * it and the timer's thread clears it.
     */
    private static Boolean isQuit = false;
    /**
     * bannerImages builds the banner pages and bannerSongs is read by the clicked page's position,
     * so the two lists must keep the same order and length.
     */
    List<String> bannerImages;//图片路径
    List<SongEntity> bannerSongs;//歌曲信息
    ConvenientBanner banner;
    private LinearLayout musicLayout;
    private LinearLayout searchLayout;//本地歌曲
    private LinearLayout userLayout;
    private LinearLayout videoLayout;//MP4
    private ImageView searchIcon;//搜索
    /**
     * Holds the latest intent from onNewIntent until the next onResume clears it.
     */
    private Intent newIntent;
    private Context activityContext;
    private View headerView;
    /**
     * The single timer whose background thread runs the tasks that close the back-press window.
     */
    Timer exitTimer = new Timer();
    LinearLayoutManager layoutManager;
    /**
     * Set to true once a load-type 3 event has arrived.
     */
    boolean dataLoaded;
    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    /**
     * Maps a fileList index to its on-screen holder, or returns null when that row is not laid
     * out. The child offset is shifted by one to match the single header view that
     * initRecyclerView adds ahead of the file rows. For example, with the header first visible
     * (position 0), index 2 maps to child 3, and indexes above the first visible item give a
     * negative offset and null.
     */
    private SongViewHolder getViewHolderAt(int position) {
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int offset = position - firstVisibleItem;
        if (offset >= 0 && recyclerView.getChildAt(offset + 1) != null) {
            View view = recyclerView.getChildAt(offset + 1);
            if (view == null || recyclerView.getChildViewHolder(view) == null) {
                return null;

            }
            return (SongViewHolder) recyclerView.getChildViewHolder(view);
        } else {
            return null;
        }
    }

    @Override
    protected void onSideslipOpened() {
        // banner stays null until initRecyclerView has built the header.
        if (banner != null) {
            banner.stopTurning();
        }
    }

    @Override
    protected void onSideslipClosed() {
        if (banner != null) {
            banner.startTurning(5000);
        }

    }

    @Override
    protected void findViews() {
        // Runs before initData, so the lists exist before the adapter and the banner are handed
        // references to them.
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        noTextLayout = (LinearLayout) findViewById(R.id.no_txt_lin);
        userDownloadName = (TextView) findViewById(R.id.user_download_name_text);
        resetDownload = (TextView) findViewById(R.id.reset_download);
        songList = new ArrayList<>();
        fileList = new ArrayList<>();
        bannerImages = new ArrayList<>();
        bannerSongs = new ArrayList<>();
        // The presenter receives this activity as its HomeView, which lets it deliver data through
        // updateHomeData, updateBannerData and playFileAt.
        presenter = new PlayHelperImpl(this);
        titleBar = (TitleBar) findViewById(R.id.titlebar_main);
        // The search icon sits inside the title bar's layout, so it is looked up there and not in
        // the activity's root.
        searchIcon = (ImageView) titleBar.findViewById(R.id.image_navigation_bar_right);
    }

    @Override
    protected void initListeners() {
        searchIcon.setOnClickListener(this);
        resetDownload.setOnClickListener(this);
        musicLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);
    }

    @Override
    protected void initData() {
        titleBar.setRightImageView(R.drawable.seach_btn);
        titleBar.setLeftImageView(R.drawable.titlebar_menu);
        // initRecyclerView must run before initBanner, because banner is only assigned when the
        // list header is inflated.
        initRecyclerView();
        initBanner();
        // The Handler is created on the main thread, so runDelayedInit runs there 300 ms later,
        // after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.runDelayedInit(activityContext);
            }
        }, 300);
    }


    @Override
    public void updateHomeData(List<FileModel> mFileList, List<SongEntity> mSongList) {
        // Each list is cleared and refilled rather than replaced, so the adapter keeps its
        // reference to fileList. An empty argument keeps the old contents.
        if (mSongList.size() > 0) {
            songList.clear();
            songList.addAll(mSongList);
        }
        if (mFileList.size() > 0) {
            fileList.clear();
            fileList.addAll(mFileList);
        }
    }

    @Override
    public void updateBannerData(List<SongEntity> bannerSongList, List<String> bannerImageLists) {
        // As in updateHomeData, empty input leaves the previous banner data in place.
        if (bannerSongList.size() > 0) {
            bannerSongs.clear();
            bannerSongs.addAll(bannerSongList);
        }
        if (bannerImageLists.size() > 0) {
            bannerImages.clear();
            bannerImages.addAll(bannerImageLists);
        }
    }

    @Override
    public void playFileAt(List<FileModel> mFileList, int position) {
        // An empty list is ignored. Otherwise the list and the start position go to
        // AppUtils.playFileList.
        if (mFileList.size() > 0) {
            AppUtils.playFileList(mFileList, activityContext, position);
        }
    }


    void initBanner() {
        // The banner height scales a 720-wide design height of 268 to the screen width, plus one
        // pixel. On a 1080-pixel-wide screen that is 1080 × 268 / 720 + 1 = 403.
        float bannerHeight = activityContext.getResources().getDisplayMetrics().widthPixels * 268.0F / 720.0F + 1.0F;
        banner.setMinimumHeight((int) bannerHeight);
        banner.setCanLoop(true);
        // Banner data is requested before setPages reads bannerImages, so anything the presenter
        // delivers during this call is in place when the pages are built.
        presenter.loadBannerData(activityContext);
        banner.setPages(new BannerHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerPageHolder();
            }
        },bannerImages)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                .setOnItemClickListener(new BannerItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // The page position indexes bannerSongs directly, so it must have at least
                        // as many entries as bannerImages has pages.
                        SongEntity bannerEntity = bannerSongs.get(position);
                        LogUtil.debug("===FragmentPage1===getPlayurl_h===" + bannerEntity.getPlayurl_h());
                        String playType = bannerEntity.getPlayurl();
                        String webUrl ;
                        // getPlayurl holds the action type and getPlayurl_h the target. Types "4"
                        // and "3" go to presenter.play with that type, "2" opens the target in
                        // CommonWebActivity under the "url" extra, and any other value does
                        // nothing.
                        if ("4".equals(playType)) {
                            webUrl = bannerEntity.getPlayurl_h();
                            presenter.play(activityContext,webUrl,4);
                        } else if ("3".equals(playType)) {
                            webUrl = bannerEntity.getPlayurl_h();
                            presenter.play(activityContext,webUrl,3);
                        } else if ("2".equals(playType)) {
                            webUrl = bannerEntity.getPlayurl_h();
                            Intent intent = new Intent(activityContext, CommonWebActivity.class);
                            intent.putExtra("url", webUrl);
                            startActivity(intent);
                        }
                    }
                });
    }

    public void initRecyclerView() {
        // songList is checked right after loadHomeData, so only data delivered before this call
        // returns counts as loaded.
        presenter.loadHomeData(activityContext);
        if (songList.size()==0) {
            // On the first call headerView is still null, because the header is only created
            // further down.
            if (headerView!= null) {
                headerView.setVisibility(View.GONE);
            }
            noTextLayout.setVisibility(View.VISIBLE);
            // With no songs yet, a song reload is started and the placeholder stays visible until
            // a BaseEvent reports the outcome.
            AgeDao.reloadSongData(activityContext);
        }
        layoutManager = new LinearLayoutManager(activityContext);
        layoutManager.setAutoMeasureEnabled(true);
        // The adapter receives fileList itself, so later in-place changes show up after
        // notifyDataSetChanged.
        adapter = new FileModelAdapter(activityContext, fileList);
        recyclerView.setAdapter(adapter);
        headerView = adapter.addHeaderView(R.layout.item_mp3_mp4);
        recyclerView.setLayoutManager(layoutManager);
        // The banner and the four shortcut layouts live inside the header, so they can only be
        // found after addHeaderView has returned the view.
        banner = (ConvenientBanner) headerView.findViewById(R.id.convenientBanner);
        musicLayout = (LinearLayout) headerView.findViewById(R.id.linearlayout_music);
        searchLayout = (LinearLayout) headerView.findViewById(R.id.linearlayout_search);
        userLayout = (LinearLayout) headerView.findViewById(R.id.linearlayout_user);
        videoLayout = (LinearLayout) headerView.findViewById(R.id.linearlayout_video);
        recyclerView.addItemDecoration(new ColorDividerDecoration(ContextCompat.getColor(activityContext, R.color.common_divider_narrow), 1, 20, 20,false));
        recyclerView.setHasFixedSize(true);
        // Nested scrolling is turned off so the list does not take part in a parent's nested
        // scroll.
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.image_navigation_bar_right://搜索
                intent = new Intent(activityContext, SearchActivity.class);
                startActivity(intent);
                break;
            case R.id.linearlayout_music:
                intent = new Intent(activityContext, MusicActivity.class);
                startActivity(intent);
                break;
            case R.id.linearlayout_video:
                intent = new Intent(activityContext, MP4SongsActivity.class);
                startActivity(intent);
                break;
            case R.id.linearlayout_search:
                intent = new Intent(activityContext, LocalSongsActivity.class);
                startActivity(intent);
                break;
            case R.id.linearlayout_user:
                // The user shortcut reuses the left navigation image from the base class by
                // simulating a click on it.
                leftNavImage.performClick();
                break;
            case R.id.reset_download://重新下载
                // Hides the retry button and shows the loading text before ServiceSongData starts,
                // so a second tap cannot be made while the reload runs.
                resetDownload.setVisibility(View.GONE);
                userDownloadName.setText("儿歌加载中...");
                startService(new Intent(activityContext, ServiceSongData.class));
                break;

        }
    }

    /**
     * The call order matters. findViews creates the lists, the presenter and the title bar
     * views. initData builds the list header that holds the banner and the four layouts.
     * initListeners then attaches listeners to those layouts, which are still null before
     * initRecyclerView has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityContext = this;
        EventBus.getDefault().register(this);
        findViews();
        initData();
        initListeners();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer's thread ends with the screen, and so does the 2 s window.
        exitTimer.cancel();
        isQuit = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means only a fresh press counts, so holding the key down does not
        // exit.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // For example, a first press at 0 s shows the toast and a second at 1.5 s exits. If
            // the second press comes at 2.5 s, the task has already cleared isQuit, so the toast
            // shows again.
            if (!isQuit) {
                isQuit = true;
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                // A TimerTask runs only once, so each first press schedules a new one that ends
                // the 2 s window.
                exitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        isQuit = false; // 取消退出
                    }
                }, 2000);
            } else {
                MyApplication.getInstance().exitApp();
            }
            // Returning true consumes the back key, so the base class never finishes the activity
            // on these presses.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        this.newIntent = intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops auto-turning while the screen is not in front.
        if (banner != null) {
            banner.stopTurning();
        }
    }

    @Override
    protected void onResume() {
        // The stored intent is only cleared here before the base onResume runs.
        if (newIntent != null) {
            newIntent = null;
        }
        super.onResume();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownProgress(FileModelEvent fileModelEvent) {
        // Integer.parseInt throws NumberFormatException if the tag is not a number. Only tag 2 is
        // handled here, and showSongData handles tag 1.
        int tag = Integer.parseInt(fileModelEvent.getTag());
        if (tag != 2) {
            return;
        }
        final String msg = fileModelEvent.getMsg();
        if (msg == null || TextUtils.isEmpty(msg)) {
            return;
        }
        final FileModel fileModel = fileModelEvent.getFileModel();
        if (fileModel == null) {
            return;
        }
        Log.w("======showDownProgress=", "" + fileModel.getProgress());
        // DELETE_SONG restores the download icon on every on-screen row whose URL matches the
        // event's model. The loop does not stop at the first match.
        if (msg.equals("DELETE_SONG")) {
            int size = fileList.size();
            for (int i = 0; i < size; i++) {
                FileModel model = fileList.get(i);
                if (fileModel.getUrl().equals(model.getUrl())) {
                    SongViewHolder holder = getViewHolderAt(i);
                    if (holder != null) {
                        holder.setVisibility(R.id.down_img, View.VISIBLE);
                        holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                        holder.setVisibility(R.id.down_ok, View.GONE);
                    }
                }
            }

        } else if (msg.equals("ACTION_ALERT_SHOW")) {
            final String url = fileModel.getUrl();
            // The dialog is shown before setContentView, so its window exists when the custom
            // box_pop layout is set and its buttons are found.
            final AlertDialog alertDialog = new AlertDialog.Builder(activityContext, R.style.dialogTheme).create();
            alertDialog.show();
            alertDialog.getWindow().setContentView(R.layout.box_pop);
            TextView txt_2 = (TextView) alertDialog.getWindow().findViewById(R.id.txt_2);
            txt_2.setText("是否开启2G/3G/4G网络下载");
            alertDialog.getWindow().findViewById(R.id.btn_ok_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Downloading is first enabled through AppUtils.setDownOn, and then a download
                    // starts for each row whose URL matches, with the row index passed along. Any
                    // exception in the loop is swallowed and the dialog is still dismissed.
                    AppUtils.setDownOn(activityContext);
                    try {
                        int size = fileList.size();
                        for (int i = 0; i < size; i++) {
                            FileModel model = fileList.get(i);
                            if (model
                                    .getUrl()
                                    .equals(url)) {
                                DownloadService.start(activityContext, i, model
                                        .getUrl(), model);
                            }
                        }
                    } catch (Exception e) {
                    }
                    alertDialog.dismiss();
                }
            });
            alertDialog.getWindow().findViewById(R.id.btn_no_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });

        } else if (msg.equals("ACTION_DOWNLOAD_BROAD_CAST")) {
            // Each event updates only the model whose URL matches. A failure on one row, such as a
            // null URL, is caught per row and the loop moves on.
            int size = fileList.size();
            for (int i = 0; i < size; i++) {
                try {
                    FileModel model = fileList.get(i);
                    // The holder is null for rows that are not laid out. Those models are still
                    // updated, but no views are touched.
                    SongViewHolder holder = getViewHolderAt(i);
                    if (fileModel
                            .getUrl()
                            .equals(model.getUrl())) {
                        // Status 1 shows the waiting text, 3 shows the progress ring with the
                        // event's progress, 5 shows the error text, and 6 shows the downloaded
                        // text. Each of these also copies the status into the list's model, and
                        // unlisted codes change nothing.
                        switch (fileModel.getStatus()) {
                            case 1:
                                model.setStatus(1);
                                if (holder != null) {
                                    holder.setVisibility(R.id.down_img, View.GONE);
                                    holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                                    ((TextView) holder.getView(R.id.down_ok)).setVisibility(View.VISIBLE);
                                    ((TextView) holder.getView(R.id.down_ok)).setText("等待");
                                }
                                break;
                            case 3:
                                model.setStatus(3);
                                LogUtil.debug("==========" + fileModel.getProgress());
                                model.setProgress(fileModel.getProgress());
                                model.setDownloadPerSize(fileModel.getDownloadPerSize());
                                if (holder != null) {
                                    holder.setVisibility(R.id.down_img, View.GONE);
                                    holder.setVisibility(R.id.down_ok, View.GONE);
                                    ((DonutProgress) holder.getView(R.id.numbercircleprogress_bar)).setVisibility(View.VISIBLE);
                                    ((DonutProgress) holder.getView(R.id.numbercircleprogress_bar)).setProgress(model.getProgress());
                                }
                                break;
                            // Status 4 is only stored on the model and leaves the row's views as
                            // they were.
                            case 4:
                                model.setStatus(4);
                                break;
                            case 5:
                                model.setStatus(5);
                                // On error the per-size text is cleared, while the stored progress
                                // is kept.
                                model.setDownloadPerSize("");
                                if (holder != null) {
                                    holder.setVisibility(R.id.down_img, View.GONE);
                                    holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                                    ((TextView) holder.getView(R.id.down_ok)).setVisibility(View.VISIBLE);
                                    ((TextView) holder.getView(R.id.down_ok)).setText("错误\"");
                                }
                                break;
                            case 6:
                                model.setStatus(6);
                                model.setProgress(fileModel.getProgress());
                                model.setDownloadPerSize(fileModel.getDownloadPerSize());
                                if (holder != null) {
                                    holder.setVisibility(R.id.down_img, View.GONE);
                                    holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                                    ((TextView) holder.getView(R.id.down_ok)).setVisibility(View.VISIBLE);
                                    ((TextView) holder.getView(R.id.down_ok)).setText("已下载");
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showSongData(BaseEvent baseEvent) {
        // Only tag 1 events are handled. The message must parse as an integer load type, or
        // parseInt throws.
        int tag = Integer.parseInt(baseEvent.getTag());
        if (tag != 1) {
            return;
        }
        String msg = baseEvent.getMsg();
        int loadType = Integer.parseInt(msg);
        // Load type 3 means the songs are ready. The list and banner are then reloaded through the
        // presenter and initBanner.
        if (loadType == 3) {
            try {
                // Any exception during the reload is swallowed. In that case the placeholder may
                // already be hidden even though the list has not refreshed.
                dataLoaded = true;
                noTextLayout.setVisibility(View.GONE);
                presenter.loadHomeData(activityContext);
                adapter.notifyDataSetChanged();
                initBanner();
            } catch (Exception e) {
            }
        } else if (loadType == 2 || loadType == 1) {
            // Load types 1 and 2 hide the placeholder unless no song row with states = 3 exists.
            // In that case the failure text and the retry button are shown instead.
            noTextLayout.setVisibility(View.GONE);
            if (AgeDao.querySongs(activityContext, "states = 3").size() == 0) {
                noTextLayout.setVisibility(View.VISIBLE);
                userDownloadName.setText("儿歌加载失败...");
                resetDownload.setVisibility(View.VISIBLE);
            }
        } else {
            // Any other load type shows the placeholder while loading continues.
            noTextLayout.setVisibility(View.VISIBLE);
            System.out.println("========加载中=======");
        }
    }
}
