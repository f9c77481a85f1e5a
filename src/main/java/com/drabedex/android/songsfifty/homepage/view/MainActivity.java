/*
 * Runs the app's home screen, which is a list whose header holds a looping banner and four
 * shortcut tiles, followed by pages of songs with an age row after each full page. onCreate wires
 * it in a fixed order: findViews creates the shared lists and the PlayHelperImpl, initData builds
 * the list (and its header) and then the banner, and initListeners attaches clicks to views that
 * only exist once the header is built. Data arrives through the HomeView methods updateHomeData
 * and updateBannerData, which refill lists the adapter and banner already hold. EventBus events
 * from the song-data and download services refresh the page or show retry and mobile-data prompts.
 * Pressing back twice within two seconds exits the app.
 */
package com.drabedex.android.songsfifty.homepage.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.DividerDecoration;
import com.drabedex.android.songsEnglish.proguard.FileModelAdapter;
import com.drabedex.android.songsEnglish.proguard.PlayHelper;
import com.drabedex.android.songsEnglish.proguard.PlayHelperImpl;
import com.drabedex.android.songsfifty.CommonWebActivity;
import com.drabedex.android.songsfifty.MainBaseActivity;
import com.drabedex.android.songsfifty.MyApplication;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SearchActivity;
import com.drabedex.android.songsfifty.banner.BannerHolderCreator;
import com.drabedex.android.songsfifty.banner.BannerItemClickListener;
import com.drabedex.android.songsfifty.banner.BannerPageHolder;
import com.drabedex.android.songsfifty.banner.ConvenientBanner;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.common.ChannelUtil;
import com.drabedex.android.songsfifty.common.PreferenceHelper;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.HomeDataEntity;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.down.ServiceSongData;
import com.drabedex.android.songsfifty.internal.util.LogUtil;
import com.drabedex.android.songsfifty.localsongs.view.LocalSongsActivity;
import com.drabedex.android.songsfifty.mp4allsongs.view.MP4SongsActivity;
import com.drabedex.android.songsfifty.music.playmusic.MusicActivity;
import com.drabedex.android.songsfifty.view.TitleBar;
import com.umeng.commonsdk.UMConfigure;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends MainBaseActivity implements View.OnClickListener, HomeView {
    private LinearLayout musicLayout, searchLayout, userLayout, videoLayout;
    private ImageView rightNavImage;
    private TitleBar titleBar;
    LinearLayout noTextLayout;
    private Context context;
    TextView userDownloadName, resetDownloadText;
    /**
     * Replaced by updateHomeData only when it gets a non-empty song list, so an empty result keeps
     * the previous songs.
     */
    List<SongEntity> songEntities;
    /**
     * The adapter is built on this same list object, so it must be changed in place and never
     * reassigned.
     */
    List<HomeDataEntity> homeDataList;
    /**
     * bannerUrls feeds the banner pages and bannerSongs serves their clicks; a click at position n
     * reads bannerSongs at n, so both must be in the same order.
     */
    List<String> bannerUrls;
    List<SongEntity> bannerSongs;
    /**
     * Static, so it is shared by every instance of this screen; onDestroy sets it back to false.
     */
    private static Boolean backPressedOnce = false;
    Timer exitTimer = new Timer();
    ConvenientBanner banner;

    // Shows the privacy policy dialog until the user has accepted it.
    private void showPrivacyDialog() {
        // A stored value of 1 means the user has already accepted, so the dialog is never shown
        // again.
        if (PreferenceHelper.getInstance(context).getInt("yszc_ver") == 1) {
            return;
        }

        // show() comes before setContentView, because an AlertDialog builds its own layout when
        // first shown and would replace content set earlier.
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.dialogTheme).create();
        dialog.show();
        // With both flags off, neither back nor a tap outside closes the dialog, so only the two
        // buttons can end it.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_yszc_view);
        WebView wb = (WebView) window.findViewById(R.id.webView);
        wb.loadUrl("file:///android_asset/www/privacy.html");
        Button btn_ty = (Button) window.findViewById(R.id.btn_ty);
        Button btn_bty = (Button) window.findViewById(R.id.btn_bty);
        btn_ty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The flag is stored before the analytics SDK starts, so the next launch returns
                // early at the check above.
                PreferenceHelper.getInstance(context).putInt("yszc_ver", 1);
                PreferenceHelper.getInstance(context).putString("is_first_um_init", "100");
                String channel = ChannelUtil.getChannel(context);
                // The Umeng SDK is started only after consent, with the install channel read by
                // ChannelUtil.
                UMConfigure.init(context, "YOUR_UMENG_APPKEY", channel, UMConfigure.DEVICE_TYPE_PHONE, "YOUR_UMENG_PUSH_SECRET");
            }
        });

        btn_bty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining closes the whole app, so the home screen is never used without
                // consent.
                MyApplication.getInstance().exitApp();
            }
        });


    }

    @Override
    protected void onSideslipClosed() {
        // Restarts the 5 s page turning that onSideslipOpened stops; the null check covers calls
        // made before initRecyclerView has found the banner.
        if (banner != null)
            banner.startTurning(5000);
    }

    @Override
    public void playFileAt(List<FileModel> fileModels, int position) {
        // An empty list is ignored, so nothing plays.
        if (fileModels.size() > 0) {
            AppUtils.playFileList(fileModels, context, position);
        }
    }

    @Override
    public void updateHomeData(List<FileModel> fileModels, List<SongEntity> songs) {
        if (songs.size() > 0) {
            songEntities.clear();
            songEntities.addAll(songs);
        }
        int allSize = fileModels.size();
        // With no files the old rows stay, but the adapter is still told to redraw and the list
        // still scrolls to the top.
        if (allSize > 0) {
            homeDataList.clear();
            // For example, 20 files give rows = 2 and pages = 3, holding files 0-8, 9-17 and 18-19.
            // Fewer than nine files give one page, and 18 files give exactly two.
            int rows = allSize / 9;
            int pages;
            if (allSize % 9 == 0) {
                pages = rows;
            } else {
                pages = rows + 1;
            }
            // Pages of up to nine files each, with an age row inserted after each page
            List<HomeDataEntity> homeDataList = new ArrayList<>();
            for (int i = 0; i < pages; i++) {
                HomeDataEntity homeDataEntity = new HomeDataEntity();
                int start = i * 9;
                int j = (i + 1) * 9;
                if (j > allSize)
                    j = allSize;
                List<FileModel> pageFiles = new ArrayList<>();
                for (int k = start; k < j; k++) {
                    pageFiles.add(fileModels.get(k));
                }
                homeDataEntity.setList(pageFiles);
                homeDataList.add(homeDataEntity);
            }
            // Each inserted age row uses two entries, so at least 2 × rows ages with states = 0
            // must exist, or get() throws; 20 files need 4.
            List<AgeEntity> ages = AgeDao.queryAgeEntities(context, " states = 0 ");
            for (int i = 0; i < rows; i++) {
                HomeDataEntity ageRow = new HomeDataEntity();
                int offset = 2 * i;
                ageRow.setLeftAge(ages.get(offset));
                ageRow.setRightAge(ages.get(offset + 1));
                // Inserting at 2i+1 puts the row after the i-th page, because the earlier inserts
                // have already shifted it. With pages [P0, P1, P2]: i = 0 gives [P0, A0, P1, P2],
                // and i = 1 gives [P0, A0, P1, A1, P2]. A trailing partial page gets no age row.
                homeDataList.add(offset + 1, ageRow);

            }

            // The local list shadows the field; the field was cleared above and is filled here, so
            // the adapter keeps seeing the same object.
            this.homeDataList.addAll(homeDataList);
        }
        adapter.notifyDataSetChanged();
        // The scroll is posted 100 ms later on the main thread, so it runs after the data-change
        // notice rather than inside this call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        }, 100);
    }


    @Override
    protected void onSideslipOpened() {
        if (banner != null) {
            banner.stopTurning();
        }
    }

    @Override
    public void updateBannerData(List<SongEntity> songs, List<String> urls) {
        // Each list is replaced only when its new content is non-empty, so a failed load keeps the
        // last banner.
        if (songs.size() > 0) {
            bannerSongs.clear();
            bannerSongs.addAll(songs);
        }
        if (urls.size() > 0) {
            this.bannerUrls.clear();
            this.bannerUrls.addAll(urls);
        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    private FileModelAdapter adapter;
    LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private PlayHelper playHelper;

    @Override
    protected void findViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        noTextLayout = (LinearLayout) findViewById(R.id.no_txt_lin);
        userDownloadName = (TextView) findViewById(R.id.user_download_name_text);
        resetDownloadText = (TextView) findViewById(R.id.reset_download);
        // The lists are created here, before initData builds the adapter and banner on them; this
        // is why findViews must run first in onCreate.
        songEntities = new ArrayList<>();
        homeDataList = new ArrayList<>();
        bannerUrls = new ArrayList<>();
        bannerSongs = new ArrayList<>();
        // The helper is given this activity, which is also the HomeView that receives the home and
        // banner data.
        playHelper = new PlayHelperImpl(this);
        titleBar = (TitleBar) findViewById(R.id.titlebar_main);
        rightNavImage = (ImageView) titleBar.findViewById(R.id.image_navigation_bar_right);
    }


    @Override
    protected void initData() {
        titleBar.setRightImageView(R.drawable.seach_btn);
        titleBar.setLeftImageView(R.drawable.titlebar_menu);
        initRecyclerView();
        initBanner();
        // AppUtils.runDelayedInit is posted to run 300 ms after initData, outside the onCreate
        // call.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AppUtils.runDelayedInit(context);
            }
        }, 300);
    }

    @Override
    protected void initListeners() {
        rightNavImage.setOnClickListener(this);
        resetDownloadText.setOnClickListener(this);
        // These tiles come from the list header, so this must run after initRecyclerView or they
        // are still null.
        musicLayout.setOnClickListener(this);
        videoLayout.setOnClickListener(this);
        searchLayout.setOnClickListener(this);
        userLayout.setOnClickListener(this);

    }


    void initBanner() {
        // setPages is given the bannerUrls list itself, which updateBannerData later refills in
        // place.
        playHelper.loadBannerData(context);
        banner.setPages(new BannerHolderCreator() {

            @Override
            public Object createHolder() {
                return new BannerPageHolder();
            }
        }, bannerUrls)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                .setOnItemClickListener(new BannerItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        SongEntity songEntity = bannerSongs.get(position);
                        LogUtil.debug("===FragmentPage1===" + "getPlayurl_h===" + songEntity.getPlayurl_h());
                        String playurlType = songEntity.getPlayurl();
                        // The playurl field selects the action: "4" and "3" are passed to
                        // playHelper.play as that type, "2" opens the address in
                        // CommonWebActivity, and any other value does nothing.
                        if ("4".equals(playurlType)) {
                            String playurl = songEntity.getPlayurl_h();
                            playHelper.play(context, playurl, 4);
                        } else if ("3".equals(playurlType)) {
                            String playurl = songEntity.getPlayurl_h();
                            playHelper.play(context, playurl, 3);
                        } else if ("2".equals(playurlType)) {
                            String playurl = songEntity.getPlayurl_h();
                            Intent intent = new Intent(context, CommonWebActivity.class);
                            intent.putExtra("url", playurl);
                            startActivity(intent);
                        }

                    }
                });
    }

    private View itemView;

    public void initRecyclerView() {
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
        // homeDataList must already exist, which findViews ensures. Later updates change
        // this same list in place.
        adapter = new FileModelAdapter(context, homeDataList);
        recyclerView.setAdapter(adapter);
        itemView = adapter.addHeaderView(R.layout.item_mp3_mp4);
        playHelper.loadHomeData(context);
        // The banner lives in the header view, so it exists only after addHeaderView. initBanner
        // relies on it.
        banner = (ConvenientBanner) itemView.findViewById(R.id.convenientBanner);
        // Keeps the banner at a 268:720 height-to-width ratio plus one pixel; for example, a 1080
        // px wide screen gives 268 × 1080 / 720 + 1 = 403 px.
        float bannerHeight = 268F * context.getResources().getDisplayMetrics().widthPixels / 720F + 1F;
        banner.setMinimumHeight((int) bannerHeight);
        // With looping on, paging past the last banner wraps around to the first.
        banner.setCanLoop(true);
        musicLayout = (LinearLayout) itemView.findViewById(R.id.linearlayout_music);
        searchLayout = (LinearLayout) itemView.findViewById(R.id.linearlayout_search);
        userLayout = (LinearLayout) itemView.findViewById(R.id.linearlayout_user);
        videoLayout = (LinearLayout) itemView.findViewById(R.id.linearlayout_video);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(context, 1));
    }

    @Override
    public void onClick(View v) {
        // Only the four cases that set an intent reach startActivity; every other case returns
        // first, so startActivity never gets null.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.linearlayout_music:
                intent = new Intent(context, MusicActivity.class);
                break;
            case R.id.image_navigation_bar_right:
                intent = new Intent(context, SearchActivity.class);
                break;
            case R.id.linearlayout_video:
                intent = new Intent(context, MP4SongsActivity.class);
                break;
            case R.id.linearlayout_search:
                intent = new Intent(context, LocalSongsActivity.class);
                break;
            case R.id.linearlayout_user:
                // The user tile acts the same as a tap on leftNavImage.
                leftNavImage.performClick();
                return;
            case R.id.reset_download:
                // The retry link hides itself and shows the loading text; ServiceSongData's result
                // comes back through showSongData.
                resetDownloadText.setVisibility(View.GONE);
                userDownloadName.setText("儿歌加载中...");
                Intent it = new Intent(context, ServiceSongData.class);
                startService(it);
                return;
            default:
                return;


        }
        startActivity(intent);
    }

    private Intent newIntent;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 counts only the first event of a held back key, so holding the key
        // can't trigger both presses.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!backPressedOnce) {
                backPressedOnce = true;
                Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
                // A TimerTask runs only once, so each first press schedules a new one that ends
                // the 2 s window.
                exitTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        backPressedOnce = false;
                    }
                }, 2000);
            } else {
                MyApplication.getInstance().exitApp();
            }
            // Back is consumed in both branches, so the default finish never runs; the screen
            // closes only through exitApp.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        newIntent = intent;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Page turning stops while the screen is hidden, and onResume starts it again.
        if (banner != null)
            banner.stopTurning();
    }

    @Override
    protected void onResume() {
        if (newIntent != null) {

            newIntent = null;
        }
        super.onResume();
        // Turning restarts at the same 5 s interval used when the side menu closes.
        if (banner != null)
            banner.startTurning(5000);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Registered before any view setup, and unregistered in onDestroy so events don't reach a
        // destroyed screen.
        EventBus.getDefault().register(this);
        // The order matters: lists first, then the list and banner built on them, then listeners
        // on the header views.
        findViews();
        initData();
        initListeners();
        // Runs last, so the home screen is already built behind the dialog.
        showPrivacyDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer's thread ends with the screen, and so does the 2 s window.
        exitTimer.cancel();
        // Because the flag is static, a new instance of this screen would otherwise start with
        // back already pressed once.
        backPressedOnce = false;
        EventBus.getDefault().unregister(this);
    }

    /**
     * ServiceSongData's report (tag "1"): msg "3" reads the loaded list and banner again; otherwise,
     * with no home songs stored, the failure text and the retry link show.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showSongData(BaseEvent event) {
        if (!"1".equals(event.getTag())) {
            return;
        }
        if ("3".equals(event.getMsg())) {
            noTextLayout.setVisibility(View.GONE);
            // A success reloads the home list through the helper and rebuilds the banner, which
            // also asks for banner data again.
            playHelper.loadHomeData(context);
            initBanner();
        } else {
            boolean empty = AgeDao.querySongs(context, "states = 3").size() == 0;
            noTextLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
            userDownloadName.setText("儿歌加载失败...");
            resetDownloadText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * DownloadService's report (tag "2"): on mobile data asks before downloading, else copies the
     * file's state to the home songs with its URL (DELETE_SONG sets them back to not downloaded)
     * and shows them again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownProgress(FileModelEvent event) {
        // Held as a final so the dialog's OK button can start the download for this same file
        // later.
        final FileModel file = event.getFileModel();
        if (!"2".equals(event.getTag()) || file == null) {
            return;
        }
        if ("ACTION_ALERT_SHOW".equals(event.getMsg())) {
            final AlertDialog alert = new AlertDialog.Builder(this, R.style.dialogTheme).create();
            alert.show();
            alert.getWindow().setContentView(R.layout.box_pop);
            ((TextView) alert.getWindow().findViewById(R.id.txt_2)).setText("是否开启2G/3G/4G网络下载");
            alert.getWindow().findViewById(R.id.btn_ok_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting records the mobile-data choice with AppUtils.setDownOn and then
                    // starts the download from offset 0; No only closes the dialog, and nothing is
                    // downloaded.
                    AppUtils.setDownOn(context);
                    DownloadService.start(context, 0, file.getUrl(), file);
                    alert.dismiss();
                }
            });
            alert.getWindow().findViewById(R.id.btn_no_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            return;
        }
        boolean deleted = "DELETE_SONG".equals(event.getMsg());
        // The null check skips entries with no file list; updateHomeData never calls setList on
        // the age rows it builds.
        for (HomeDataEntity page : homeDataList) {
            if (page.getList() != null) {
                for (FileModel model : page.getList()) {
                    // Matching uses the URL, so every shown copy of the same file on any page is
                    // updated.
                    if (model.getUrl().equals(file.getUrl())) {
                        model.setStatus(deleted ? 0 : file.getStatus());
                        model.setProgress(deleted ? 0 : file.getProgress());
                        model.setDownloadPerSize(file.getDownloadPerSize());
                    }
                }
            }
        }
        // One full redraw follows the loop, even when no model matched.
        adapter.notifyDataSetChanged();
    }
}
