/*
 * Shows the songs of one category with a header image and a song count, and lets the user play the
 * whole list or download it, drawing per-row download progress from events. onCreate runs in a
 * fixed order: it sets context first, then initViews finds the views, initData loads songs and
 * builds the list, and initListeners wires the buttons. The songs list and the parallel fileModels
 * list share indexes, and those indexes are also the positions passed to DownloadService and the
 * adapter rows. Download updates arrive as EventBus events on the main thread and are matched to
 * rows by URL.
 */
package com.drabedex.android.songsfifty;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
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
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.internal.util.LogUtil;
import com.drabedex.android.songsfifty.view.DonutProgress;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 单一分类列表
 */
public class SongSingleListActivity extends BaseActivity {
    RecyclerView recycleView;
    TextView titleText, playNumText;
    ImageView backImg, titleImg;
    LinearLayout playLin, downLin;
    /**
     * Category id read from the "catid" extra; it defaults to 0 when the extra is absent.
     */
    int catId;
    Context context;
    List<SongEntity> songs;
    List<FileModel> fileModels;
    /**
     * Set on the first download tap and never reset, so later taps on the download bar start
     * nothing for the life of this screen.
     */
    boolean downloadStarted;
    LinearLayoutManager layoutManager;
    // 适配器
    FileModelAdapter adapter;
    /**
     * Turns an adapter position into a child index by subtracting the first visible position,
     * because RecyclerView only holds children for rows on screen. For example, with first visible
     * 3 and fileIndex 5, it reads child 2. Rows above the screen give a negative index and return
     * null. Any exception, such as from a row below the screen, also leaves the result null, so
     * callers must handle null.
     */
    private SongViewHolder findViewHolder(int fileIndex) {
        SongViewHolder holder = null;
        try {
            int first = layoutManager.findFirstVisibleItemPosition();
            int visiblePosition = fileIndex - first;
            if(visiblePosition>=0) {
                View view = recycleView.getChildAt(visiblePosition);
                if (recycleView.getChildViewHolder(view) != null)
                    holder = (SongViewHolder) recycleView.getChildViewHolder(view);
            }
        }
        catch (Exception e){

        }
        return holder;
    }

    @Override
    protected void initViews() {
        titleText=(TextView)findViewById(R.id.tv_title);
        playNumText=(TextView)findViewById(R.id.user_play_num_text);
        titleImg=(ImageView)findViewById(R.id.title_iv);
        backImg = (ImageView) findViewById(R.id.back_img);
        recycleView = (RecyclerView) findViewById(R.id.recycle_view);
        playLin=(LinearLayout)findViewById(R.id.play_lin);
        downLin=(LinearLayout)findViewById(R.id.down_lin);
    }

    @Override
    protected void initData() {
        // Registered before any data loads so download events can reach showDownProgress;
        // onDestroy undoes this.
        EventBus.getDefault().register(this);
        String title = getIntent().getStringExtra("title");
        String startpic = getIntent().getStringExtra("img");
        catId = getIntent().getIntExtra("catid", 0);
        //查询数据库
        songs = AgeDao.querySongs(context," states = 0 and catid = "+catId);
        // filterSongs is only called when the query returned at least one song.
        if (songs.size()>0){
            songs = AppUtils.filterSongs(context, songs);
        }
        //处理图片
        int picHeight;
        int width = getResources().getDisplayMetrics().widthPixels;
        // Keeps the header at a 480:270 ratio of the screen width. For example, width 1080 gives
        // 1080*270 = 291600, divided by 480f = 607.5, cast down to 607 px.
        picHeight = (int) (width * 270 / 480f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, picHeight);
        titleImg.setLayoutParams(params);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(title);
        // Shows the count after filtering, so it matches the number of rows built below.
        playNumText.setText("(共"+songs.size()+"首)");
        ImageLoader.loadImage(context, titleImg, startpic);
        //列表初始化
        fileModels=new ArrayList<>();
        // Must run before the adapter is created, because the adapter is handed this same list
        // instance.
        buildFileModels();
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setAutoMeasureEnabled(true);
        adapter = new FileModelAdapter(context, fileModels);
        recycleView.setAdapter(adapter);
        recycleView.setLayoutManager(layoutManager);
        recycleView.addItemDecoration(new ColorDividerDecoration(ContextCompat.getColor(context, R.color.common_divider_narrow), 1, 0, 0));
        recycleView.setHasFixedSize(true);
        recycleView.setNestedScrollingEnabled(false);
        recycleView.setItemAnimator(new DefaultItemAnimator());

    }


    @Override
    protected void initListeners() {
        backImg.setVisibility(View.VISIBLE);
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               finish();
            }
        });
        playLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts playback of the whole built list from index 0.
                AppUtils.playFileList(fileModels,context,0);
            }
        });
        downLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!downloadStarted) {
                    downloadStarted = true;
                    if(songs.size()>0) {
                        // downloadStarted is set even when songs is empty, so a tap on an empty
                        // list also disables later taps.
                        startDownloads();
                    }
                }
            }
        });
    }
    /**
     * Rebuilds fileModels from songs, one entry per song and in the same order, so the two lists
     * keep matching indexes. The file id and conid are both the song's conid.
     */
    void buildFileModels() {
        fileModels.clear();
        if (songs != null && songs.size() > 0) {
            // This first query only checks whether any saved download records exist at all. If
            // none exist, the per-song URL lookup below is skipped and every progress stays 0.
            List<FileModel>savedInfos=AgeDao.queryFileModels(context," states = 0 ");
            for (SongEntity song : songs) {
                FileModel adp = new FileModel();
                adp.setFileid(song.getConid());
                adp.setCatid(song.getCatid());
                adp.setCatName(song.getCatName());
                adp.setConid(song.getConid());
                adp.setImg(song.getPic_s());
                adp.setIsPaused(0);
                adp.setName(song.getTitle());
                int progress = 0;
                if (savedInfos != null && savedInfos.size() > 0) {
                    // 转义单引号，防止拼接的查询条件被破坏
                    String safeUrl = String.valueOf(song.getPlayurl()).replace("'", "''");
                    // Doubling single quotes keeps the literal intact, so a URL like it's becomes
                    // it''s inside the quotes. Only the first matching saved record supplies the
                    // progress.
                    List<FileModel> entities = AgeDao.queryFileModels(context, " states = 0 and url = '" + safeUrl + "' ");
                    if (entities != null && entities.size() > 0) {
                        progress = entities.get(0).getProgress();
                    }
                }
                adp.setProgress(progress);
                adp.setUpdateTime(new Date().getTime() + "");
                adp.setUrl(song.getPlayurl());
                adp.setDownloadPerSize("");
                // Every row starts at status 7, which showDownProgress leaves untouched.
                adp.setStatus(7);
                fileModels.add(adp);
            }
        }
    }
    /**
     * Starts a download for every entry whose saved progress is from 0 to 99. Entries already at
     * 100 are skipped. The list index is passed as the position, so it must stay in step with the
     * adapter rows.
     */
    void startDownloads() {
        for (int i = 0; i < fileModels.size(); i++) {
            FileModel fileModel = fileModels.get(i);
            if (fileModel.getProgress()>=0 && fileModel.getProgress()<100){
                adapter.notifyItemChanged(i);
                DownloadService.start(context, i, fileModel.getUrl(), fileModel);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_song_single);
        context = this;
        initViews();
        initData();
        initListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }
    /**
     * Handles only events whose tag parses to 2 and that carry a non-empty message and a file
     * model. Any other message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownProgress(FileModelEvent fileModelEvent){
        if (Integer.parseInt(fileModelEvent.getTag())!= 2) return;
        String msg = fileModelEvent.getMsg();
        if (msg==null || TextUtils.isEmpty(msg)) return;
        final FileModel fileModel = fileModelEvent.getFileModel();
        if (fileModel == null) return;
        Log.w("======showDownProgress=",fileModel.getProgress()+"");
        // Asks whether to allow downloading over a mobile network. Confirming turns the setting on
        // and restarts the download for every list entry with the event's URL, then closes the
        // dialog.
        if (msg.equals("ACTION_ALERT_SHOW")) {
            final String url = fileModel.getUrl();
            final AlertDialog dialog = new AlertDialog.Builder(this,R.style.dialogTheme).create();
            dialog.show();
            dialog.getWindow().setContentView(R.layout.box_pop);
            //为提示确认框的text设置内容
            TextView textView = (TextView) dialog.getWindow().findViewById(R.id.txt_2);
            textView.setText("是否开启2G/3G/4G网络下载");
            //为提示确认框的确定按钮添加监听事件
            dialog.getWindow().findViewById(R.id.btn_ok_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppUtils.setDownOn(context);
                    try {
                        int count=fileModels.size();
                        for (int i=0;i<count;i++) {
                            FileModel entity = fileModels.get(i);
                            if (entity.getUrl().equals(url)){
                                DownloadService.start(context,i,entity.getUrl(),entity);
                            }
                        }
                    }
                    catch (Exception e){

                    }
                    dialog.dismiss();
                }
            });
        /* 为提示确认框的取消按钮添加监听事件 */
            dialog.getWindow().findViewById(R.id.btn_no_iv).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        else if (msg.equals("ACTION_DOWNLOAD_BROAD_CAST")) {
            // Updates each entry whose URL matches the event, so duplicate URLs all change. The
            // model is updated even when the row is off screen; the on-screen views are only
            // touched when findViewHolder found a holder.
            int count=fileModels.size();
            for (int i=0;i<count;i++) {
                try {
                    FileModel entity = fileModels.get(i);
                    SongViewHolder holder = findViewHolder(i);
                    if (fileModel.getUrl().equals(entity.getUrl())) {
                        int status = fileModel.getStatus();
                        switch (status) {
                            // Status 3 copies progress and speed text into the entry and shows the
                            // progress ring in place of the download icon and status text.
                            case 3:
                                entity.setStatus(3);
                                LogUtil.debug("=========="+fileModel.getProgress());
                                entity.setProgress(fileModel.getProgress());
                                entity.setDownloadPerSize(fileModel.getDownloadPerSize());
                                if (holder!=null) {
                                    holder.setVisibility(R.id.down_img,View.GONE);
                                    holder.setVisibility(R.id.down_ok,View.GONE);
                                    DonutProgress donutProgress = (DonutProgress) holder.getView(R.id.numbercircleprogress_bar);
                                    donutProgress.setVisibility(View.VISIBLE);
                                    donutProgress.setProgress(entity.getProgress());
                                }
                                break;
                            // Status 4 only records the status and leaves the row views as they
                            // are.
                            case 4:
                                entity.setStatus(4);
                                break;
                            // Status 5 clears the speed text and shows the text "错误" (error) in
                            // place of the icon and ring.
                            case 5:
                                entity.setStatus(5);
                                entity.setDownloadPerSize("");
                                if (holder!=null) {
                                    holder.setVisibility(R.id.down_img,View.GONE);
                                    holder.setVisibility(R.id.numbercircleprogress_bar,View.GONE);
                                    TextView textView = (TextView) holder.getView(R.id.down_ok);
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("错误");
                                }
                                break;
                            // Status 6 copies the final progress and shows the text "已下载"
                            // (downloaded).
                            case 6:
                                entity.setStatus(6);
                                entity.setProgress(fileModel.getProgress());
                                entity.setDownloadPerSize(fileModel.getDownloadPerSize());
                                if (holder!=null) {
                                    holder.setVisibility(R.id.down_img,View.GONE);
                                    holder.setVisibility(R.id.numbercircleprogress_bar,View.GONE);
                                    TextView textView = (TextView) holder.getView(R.id.down_ok);
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("已下载");
                                }
                                break;
                            // Status 1 shows the text "等待" (waiting). Statuses 0 and 7 change
                            // nothing.
                            case 1:
                                entity.setStatus(1);
                                if (holder!=null) {
                                    holder.setVisibility(R.id.down_img,View.GONE);
                                    holder.setVisibility(R.id.numbercircleprogress_bar,View.GONE);
                                    TextView textView = (TextView) holder.getView(R.id.down_ok);
                                    textView.setVisibility(View.VISIBLE);
                                    textView.setText("等待");
                                }
                                break;
                            case 0:
                                break;
                            case 7:
                                break;
                        }
                    }
                }
                catch (Exception e){

                }
            }
        }
    }
}
