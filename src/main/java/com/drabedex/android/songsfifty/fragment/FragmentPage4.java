/*
 * Shows songs whose records have state 3 in the local database as a list, under a header that
 * holds a looping picture banner and two category tiles, and updates those rows as download events
 * arrive. onActivityCreated first creates the shared lists. It then calls initRecyclerView to load
 * the rows and attach the adapter and header view, and only after that calls initBanner to fill
 * the header, since initBanner reads bannerHeaderView. Songs are read through AgeDao with SQL
 * where clauses and turned into FileModel rows by toFileModels. The songs and fileModels lists are
 * shared by the loader, the adapter and two main-thread EventBus subscribers, which handle load
 * results (BaseEvent tag 1) and per-file download updates (FileModelEvent tag 2).
 */
package com.drabedex.android.songsfifty.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.FileModelAdapter;
import com.drabedex.android.songsEnglish.proguard.ColorDividerDecoration;
import com.drabedex.android.songsEnglish.proguard.SongViewHolder;
import com.drabedex.android.songsfifty.CommonWebActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongSingleListActivity;
import com.drabedex.android.songsfifty.banner.ConvenientBanner;
import com.drabedex.android.songsfifty.banner.BannerHolderCreator;
import com.drabedex.android.songsfifty.banner.BannerPageHolder;
import com.drabedex.android.songsfifty.banner.BannerItemClickListener;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.PagerBannerBean;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.down.ServiceSongData;
import com.drabedex.android.songsfifty.homepage.view.MainActivity;
import com.drabedex.android.songsfifty.internal.util.LogUtil;
import com.drabedex.android.songsfifty.view.DonutProgress;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FragmentPage4 extends Fragment {

    View rootView;
    LinearLayout noTextLayout;
    TextView downloadNameText;
    TextView resetDownloadView;
    /**
     * Row models handed to the adapter; the event handlers treat index i here as adapter position
     * i when they look up a row's holder.
     */
    List<FileModel> fileModels;
    ConvenientBanner banner;
    /**
     * Banner picture URLs, rebuilt on each initBanner call in the same order as catSongs, so a
     * page position indexes both lists.
     */
    List<String> picUrls;
    boolean dataLoaded;
    Context context;
    LinearLayoutManager layoutManager;
    /**
     * Filtered state-3 songs that fileModels is built from; initRecyclerView checks its size to
     * decide whether to show the empty layout.
     */
    List<SongEntity> songs;
    private List<PagerBannerBean> bannerBeans;
    private View bannerHeaderView;
    private RecyclerView recyclerView;
    private FileModelAdapter adapter;

    /**
     * Scans the whole list comparing getConid() with ==, so it returns the last matching index,
     * and 0 when nothing matches. For example, conids [5, 9, 9] and a song with conid 9 give 2.
     */
    private int indexOfSong(List<SongEntity> songs, SongEntity song) {
        int index = 0;
        for (int i = 0, size = songs.size(); i < size; i++) {
            if (songs.get(i).getConid() == song.getConid()) {
                index = i;
            }
        }
        return index;
    }

    /**
     * Maps an adapter position to the holder on screen; returns null when the row lies above or
     * below the rows on screen or the child has no holder.
     */
    private SongViewHolder getViewHolderAt(int adapterPosition) {
        SongViewHolder holder = null;
        // Offset from the first visible row: position 7 with first visible row 5 gives 2, so child
        // 3 is read below. A negative offset means the row is scrolled above the screen, and the
        // method then returns null.
        int i = adapterPosition - layoutManager.findFirstVisibleItemPosition();
        if (i >= 0) {
            // 第 0 个子 View 是头部
            View child = recyclerView.getChildAt(i + 1);
            if (child != null && recyclerView.getChildViewHolder(child) != null) {
                holder = (SongViewHolder) recyclerView.getChildViewHolder(child);
            }
        }
        return holder;
    }

    int limit = 1000;

    /**
     * Wraps a value as a quoted SQL string literal and doubles any embedded single quote, so
     * O'Neil becomes 'O''Neil'. String.valueOf turns null into the text null.
     */
    private static String sqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * Builds one FileModel per song, in the same order as the input, so an index into songs is
     * also the index of its row in the result. This is what lets indexOfSong's result serve as the
     * start position for playFileList. Each song costs one database query for saved progress.
     */
    List<FileModel> toFileModels(List<SongEntity> songs) {
        List<FileModel> files = new ArrayList<FileModel>();
        for (SongEntity song : songs) {
            FileModel fileModel = new FileModel();
            fileModel.setFileid(song.getConid());
            fileModel.setCatid(song.getCatid());
            fileModel.setCatName(song.getCatName());
            fileModel.setConid(song.getConid());
            fileModel.setImg(song.getPic_s());
            fileModel.setIsPaused(0);
            fileModel.setName(song.getTitle());
            int progress = 0;
            // Quotes the play URL the same way sqlLiteral does and looks up a state-0 file record
            // with that URL. The first match's progress is carried over; with no match, progress
            // stays 0.
            String where = " states = 0 and url = '" + String.valueOf(song.getPlayurl()).replace("'", "''") + "' ";
            List<FileModel> fileModelList = AgeDao.queryFileModels(getActivity(), where);
            if (fileModelList != null && fileModelList.size() > 0) {
                progress = fileModelList.get(0).getProgress();
            }
            fileModel.setProgress(progress);
            fileModel.setUpdateTime(System.currentTimeMillis() + "");
            fileModel.setUrl(song.getPlayurl());
            fileModel.setDownloadPerSize("");
            // Every row built here starts with status 7, paused flag 0 and empty per-size text;
            // download events later overwrite the status.
            fileModel.setStatus(7);
            files.add(fileModel);
        }
        return files;
    }


    //加载轮播图
    void initBanner() {
        // Reads views from bannerHeaderView, so it must run after initRecyclerView has attached
        // the header. When called again after a reload, it reruns both banner queries and rebuilds
        // the pages and the tiles.
        banner = (ConvenientBanner) bannerHeaderView.findViewById(R.id.convenientBanner);
        float screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        //图片宽度
        int imageWidth = 720;
        //图片高度
        int imageHeight = 268;
        // Scales the 720x268 picture to the full screen width and adds 1 pixel to cover
        // truncation; a 1080-pixel screen gives 1080 / 720 * 268 + 1 = 403.
        int h = (int) ((screenWidth / imageWidth * imageHeight) + 1);
        banner.setMinimumHeight(h);
        banner.setCanLoop(true);
        // Banner pages come from the state-2 songs of category 250. Their order is kept in picUrls
        // so that a click position can index catSongs.
        String where = " states = 2 and catid = 250 ";
        final List<SongEntity> catSongs = AgeDao.querySongs(getActivity(), where);
        int size = catSongs.size();
        picUrls.clear();
        for (int i = 0; i < size; i++) {
            SongEntity bean = catSongs.get(i);
            picUrls.add(bean.getPic_s());
        }
        banner.setPages(new BannerHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerPageHolder();
            }
        }, picUrls)
                .setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL)
                .setOnItemClickListener(new BannerItemClickListener() {
                    @Override
                    public void onItemClick(int position) {
                        // position is a page index into the captured catSongs list, which lines up
                        // with picUrls as built above.
                        SongEntity entity = catSongs.get(position);
                        LogUtil.debug("===FragmentPage1===getPlayurl_h===" + entity.getPlayurl_h());
                        String playurl = entity.getPlayurl();
                        if ("4".equals(playurl)) {      //按 conid 查出歌曲及其所在分类的歌曲列表
                            // For code 4, getPlayurl_h holds a conid. The song is looked up, then
                            // all state-0 songs of its category are queued, with playback starting
                            // at its index. Nothing happens if the conid has no state-0 song.
                            String conid = entity.getPlayurl_h();
                            String where2 = " states = 0 and conid = " + sqlLiteral(conid);
                            List<SongEntity> songs = AgeDao.querySongs(getActivity(), where2);
                            if (songs.size() > 0) {
                                SongEntity thisSong = songs.get(0);
                                String where3 = " catid = " + thisSong.getCatid() + " and states = 0 ";
                                List<SongEntity> songs2 = AgeDao.querySongs(getActivity(), where3);
                                if (songs2 != null && songs2.size() > 0) {
                                    int playPosition = indexOfSong(songs2, thisSong);
                                    List<FileModel> fileModels = toFileModels(songs2);
                                    AppUtils.playFileList(fileModels, getActivity(), playPosition);
                                }
                            }
                        } else if ("3".equals(playurl)) {       //跳转到SongSingleListActivity

                            String catid = entity.getPlayurl_h();
                            String where4 = " states = 0 and catid = " + sqlLiteral(catid);
                            List<AgeEntity> dbAgeEntitys = AgeDao.queryAgeEntities(getActivity(), where4);
                            if (dbAgeEntitys.size() > 0) {
                                String title = dbAgeEntitys.get(0).getCatname();
                                String img = dbAgeEntitys.get(0).getCatpic();
                                // parseInt throws if the stored catid is not numeric. The title,
                                // img and catid extras match those the second tile's click handler
                                // sends.
                                int cid = Integer.parseInt(catid);
                                Intent intent = new Intent(getActivity(), SongSingleListActivity.class);
                                intent.putExtra("title", title);
                                intent.putExtra("img", img);
                                intent.putExtra("catid", cid);
                                startActivity(intent);
                            }
                        } else if ("2".equals(playurl)) {       //跳转到CommonWebActivity
                            String playurl_h = entity.getPlayurl_h();
                            // webView
                            Intent intent = new Intent(context, CommonWebActivity.class);
                            // For code 2, the stored getPlayurl_h value is passed as the page URL;
                            // any other code does nothing on click.
                            intent.putExtra("url", playurl_h);
                            context.startActivity(intent);
                        }
                    }
                });
        // Two tiles are filled from the first two state-2 songs of category 251, whose getPlayurl
        // holds a category id. If there are fewer than two rows, or either category has no state-0
        // record, the tiles are left untouched.
        String where2 = " states = 2 and catid = 251 ";
        List<SongEntity> catSongs2 = AgeDao.querySongs(getActivity(), where2);

        if (catSongs2.size() > 1) {
            final SongEntity entity = catSongs2.get(0);
            String catid1 = entity.getPlayurl();
            final SongEntity entity1 = catSongs2.get(1);
            String catid2 = entity1.getPlayurl();
            String where3 = " states = 0 and catid = " + sqlLiteral(catid1);
            List<AgeEntity> dbAgeEntitys = AgeDao.queryAgeEntities(getActivity(), where3);
            String where4 = " states = 0 and catid = " + sqlLiteral(catid2);
            List<AgeEntity> dbAgeEntitys2 = AgeDao.queryAgeEntities(getActivity(), where4);
            if (dbAgeEntitys.size() > 0 && dbAgeEntitys2.size() > 0) {
                AgeEntity bean = dbAgeEntitys.get(0);
                final AgeEntity bean2 = dbAgeEntitys2.get(0);
                String img_url = bean.getCatpic();
                final String img_url2 = bean2.getCatpic();
                ImageView newsPic = (ImageView) bannerHeaderView.findViewById(R.id.news_pic);
                // An empty picture URL shows the loading drawable directly instead of going
                // through ImageLoader.
                if (img_url.length() == 0) {
                    newsPic.setImageResource(R.drawable.item_loading1);
                } else {
                    ImageLoader.loadImage(context, newsPic, img_url, R.drawable.item_loading1, R.drawable.item_loading1);
                }
                int img_width = 480;
                int img_height = 270;
                // Each tile is half the screen width at a 480:270 ratio; for example, 1080 * 270 /
                // 480 / 2 gives 303 after truncation. Both images share this same LayoutParams
                // object.
                img_height = (int) (screenWidth*img_height/img_width/2);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, img_height);
                newsPic.setLayoutParams(layoutParams);
                ImageView newsPic1 = (ImageView) bannerHeaderView.findViewById(R.id.news_pic1);
                newsPic1.setLayoutParams(layoutParams);
                if (img_url2.length() == 0) {
                    newsPic1.setImageResource(R.drawable.item_loading1);
                } else {
                    ImageLoader.loadImage(context, newsPic1, img_url2, R.drawable.item_loading1, R.drawable.item_loading1);
                }
                final String catname = bean.getCatname();
                final String catname2 = bean2.getCatname();
                ((TextView) bannerHeaderView.findViewById(R.id.news_title)).setText(catname);
                ((TextView) bannerHeaderView.findViewById(R.id.news_title1)).setText(catname2);
                ((TextView) bannerHeaderView.findViewById(R.id.down_ok)).setText(bean.getIntroduction());
                ((TextView) bannerHeaderView.findViewById(R.id.down_ok1)).setText(bean2.getIntroduction());
                newsPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The first tile opens MainActivity without extras, while the second tile
                        // opens its category's song list.
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                    }
                });
                newsPic1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        Intent intent = new Intent(getActivity(), SongSingleListActivity.class);
                        intent.putExtra("title", catname2);
                        intent.putExtra("img", img_url2);
                        intent.putExtra("catid", bean2.getCatid());
                        startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Reloads the state-3 songs, filters them through AppUtils.filterSongs and rebuilds fileModels
     * from the result. When the query returns no rows, both lists are left as they were, so
     * earlier rows stay on screen.
     */
    void loadDownloadingSongs() {
        List<SongEntity> dbSong3 = AgeDao.querySongs(getActivity(), "states = 3");
        if (dbSong3 != null && dbSong3.size() > 0) {
            songs.clear();
            fileModels.clear();
            songs.addAll(AppUtils.filterSongs(getActivity(), dbSong3));
            if (songs != null && songs.size() > 0) {
                fileModels.addAll(toFileModels(songs));
            }
        }
    }


    /**
     * Loads the rows first so that an empty result can show the empty layout and ask AgeDao to
     * reload the song data. On the first call bannerHeaderView is still null, so nothing is
     * hidden. The header is created afterwards by addHeaderView, and this is the child that
     * getViewHolderAt skips.
     */
    public void initRecyclerView() {
        loadDownloadingSongs();
        if (songs.size() == 0) {
            if (bannerHeaderView != null) {
                bannerHeaderView.setVisibility(View.GONE);
            }
            noTextLayout.setVisibility(View.VISIBLE);
            AgeDao.reloadSongData(getActivity());
        }
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setAutoMeasureEnabled(true);
        adapter = new FileModelAdapter(context, fileModels);
        recyclerView.setAdapter(adapter);
        bannerHeaderView = adapter.addHeaderView(R.layout.viewpage_layout_banner);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new ColorDividerDecoration(ContextCompat.getColor(getActivity(), R.color.common_divider_narrow), 1, 0, 0));
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_4, null);
        // The activity is kept as the context for image loading and intents; it must be set here,
        // before onActivityCreated and initBanner use it.
        context = getActivity();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registers for events once the views exist; onDestroy unregisters.
        EventBus.getDefault().register(this);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycle_view);
        noTextLayout = (LinearLayout) rootView.findViewById(R.id.no_txt_lin);
        downloadNameText = (TextView) rootView.findViewById(R.id.user_download_name_text);
        resetDownloadView = (TextView) rootView.findViewById(R.id.reset_download);
        noTextLayout.setVisibility(View.VISIBLE);
        // These lists must exist before initRecyclerView, which fills songs and fileModels and
        // passes fileModels to the adapter.
        songs = new ArrayList<>();
        fileModels = new ArrayList<>();
        bannerBeans = new ArrayList<>();
        picUrls = new ArrayList<>();
        noTextLayout.setVisibility(View.GONE);
        // initBanner depends on the header view that initRecyclerView creates, so this order must
        // hold.
        initRecyclerView();
        initBanner();
        // The Handler is created on the main thread here, so runDelayedInit runs on that thread
        // 300 ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                AppUtils.runDelayedInit(context);
            }
        }, 300);
        // Retry action: hides itself, shows the loading text and starts ServiceSongData.
        // showSongData shows it again if a later load still finds no state-3 song.
        resetDownloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                resetDownloadView.setVisibility(View.GONE);
                downloadNameText.setText("儿歌加载中...");
                getActivity().startService(new Intent(getActivity(), ServiceSongData.class));
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The isRegistered check prevents unregistering a subscriber that was never registered,
        // for example when onActivityCreated did not run.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops automatic page turning while the fragment is paused; onResume restarts it with
        // 5000 ms.
        if (banner != null) {
            banner.stopTurning();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (banner != null) {
            banner.startTurning(5000L);
        }

    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownProgress(final FileModelEvent event) {
        // parseInt throws NumberFormatException on a non-numeric tag. Only tag 2 events are
        // handled, and only when they carry a non-empty message and a FileModel.
        int tag = Integer.parseInt(event.getTag());
        if (tag != 2) {
            return;
        }
        String msg = event.getMsg();
        if (msg != null && !TextUtils.isEmpty(msg)) {
            final FileModel fileModel = event.getFileModel();
            if (fileModel == null) {
                return;
            }
            Log.w("======showDownProgress=", fileModel.getProgress() + "");
            // Rows are matched by URL rather than index, and every matching row that has a holder
            // on screen goes back to showing the download icon. The models themselves are not
            // changed.
            if (msg.equals("DELETE_SONG")) {
                int size = fileModels.size();
                for (int i = 0; i < size; i++) {
                    if (fileModel.getUrl().equals(fileModels.get(i).getUrl())) {
                        SongViewHolder holder = getViewHolderAt(i);
                        if (holder != null) {
                            holder.setVisibility(R.id.down_img, View.VISIBLE);
                            holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                            holder.setVisibility(R.id.down_ok, View.GONE);
                        }
                    }
                }
            }else if(msg.equals("ACTION_ALERT_SHOW")){
                final String url = fileModel.getUrl();
                // Asks whether to allow downloads over mobile networks. Confirming sets the flag
                // through AppUtils.setDownOn, then starts DownloadService for each row with the
                // event's URL, passing that row's index.
                final AlertDialog alertDialog = new AlertDialog.Builder(getActivity(), R.style.dialogTheme).create();
                alertDialog.show();
                alertDialog.getWindow().setContentView(R.layout.box_pop);
                TextView titleView = (TextView) alertDialog.getWindow().findViewById(R.id.txt_2);
                titleView.setText("是否开启2G/3G/4G网络下载");
                alertDialog.getWindow().findViewById(R.id.btn_ok_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //改变网络标记
                        AppUtils.setDownOn(getActivity());
                        // Any exception while starting downloads is ignored, and the dialog is
                        // still dismissed afterwards.
                        try {
                            int size = fileModels.size();
                            for (int i = 0; i < size; i++) {
                                FileModel model = fileModels.get(i);
                                if (model.getUrl().equals(url)) {
                                    DownloadService.start(getActivity(), i, model.getUrl(),model);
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
                // Copies the event's status into each row with the same URL and redraws its holder
                // if one is on screen. Status 3 shows the progress ring, 6 shows 已下载, 5 shows an
                // error label and clears the per-size text, and 1 shows 等待. Status 4 only updates
                // the model, and other values change nothing.
                int size = fileModels.size();
                for (int i = 0; i < size; i++) {
                    try {
                        FileModel model = fileModels.get(i);
                        // The holder is looked up for every row before the URL check; null means
                        // the row is off screen, so only the model is updated.
                        SongViewHolder holder = getViewHolderAt(i);
                        if (fileModel.getUrl().equals(model.getUrl())) {
                            int status = fileModel.getStatus();
                            switch (status) {
                                case 3:
                                    model.setStatus(3);
                                    LogUtil.debug("==========" + fileModel.getProgress());
                                    // Progress and per-size text are kept on the model as well as
                                    // drawn, so the values survive the row scrolling off screen.
                                    model.setProgress(fileModel.getProgress());
                                    model.setDownloadPerSize(fileModel.getDownloadPerSize());
                                    if (holder != null) {
                                        holder.setVisibility(R.id.down_img, View.GONE);
                                        holder.setVisibility(R.id.down_ok, View.GONE);
                                        DonutProgress circleProgressBar = (DonutProgress) holder.getView(R.id.numbercircleprogress_bar);
                                        circleProgressBar.setVisibility(View.VISIBLE);
                                        circleProgressBar.setProgress(model.getProgress());
                                    }
                                    break;
                                case 4:
                                    model.setStatus(4);
                                    break;
                                case 6:
                                    model.setStatus(6);
                                    model.setProgress(fileModel.getProgress());
                                    model.setDownloadPerSize(fileModel.getDownloadPerSize());
                                    if (holder != null) {
                                        holder.setVisibility(R.id.down_img, View.GONE);
                                        holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                                        TextView item_status_tv = (TextView) holder.getView(R.id.down_ok);
                                        item_status_tv.setVisibility(View.VISIBLE);
                                        item_status_tv.setText("已下载");
                                    }
                                    break;
                                case 5:
                                    model.setStatus(5);
                                    model.setDownloadPerSize("");
                                    if (holder != null) {
                                        holder.setVisibility(R.id.down_img, View.GONE);
                                        holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                                        TextView item_status_tv = (TextView) holder.getView(R.id.down_ok);
                                        item_status_tv.setVisibility(View.VISIBLE);
                                        item_status_tv.setText("错误\"");
                                    }
                                    break;
                                case 1:
                                    model.setStatus(1);
                                    if (holder != null) {
                                        holder.setVisibility(R.id.down_img, View.GONE);
                                        holder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
                                        TextView item_status_tv = (TextView) holder.getView(R.id.down_ok);
                                        item_status_tv.setVisibility(View.VISIBLE);
                                        item_status_tv.setText("等待");
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showSongData(final BaseEvent event) {
        // Handles load results with tag 1, parsing the message as an int. Type 3 reloads the rows,
        // 1 or 2 checks whether any state-3 song exists, and any other value shows the empty
        // layout.
        int tag = Integer.parseInt(event.getTag());
        if (tag != 1) {
            return;
        }
        int type = Integer.parseInt(event.getMsg());
        if (type == 3) {
            // Reloads the shared lists, notifies the adapter and rebuilds the banner header; any
            // exception is swallowed.
            try {
                dataLoaded = true;
                noTextLayout.setVisibility(View.GONE);
                loadDownloadingSongs();
                adapter.notifyDataSetChanged();
                initBanner();
            } catch (Exception e) {
            }
        } else if (type == 2 || type == 1) {
            noTextLayout.setVisibility(View.GONE);
            // The failure text and the retry button appear only when no state-3 song exists;
            // otherwise the empty layout stays hidden.
            List<SongEntity> dbSong3 = AgeDao.querySongs(getActivity(), "states = 3");
            if (dbSong3.size() == 0) {
                noTextLayout.setVisibility(View.VISIBLE);
                downloadNameText.setText("儿歌加载失败...");
                resetDownloadView.setVisibility(View.VISIBLE);
            }
        } else {
            noTextLayout.setVisibility(View.VISIBLE);
            System.out.println("========加载中=======");
        }
    }


}
