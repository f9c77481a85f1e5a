/*
 * Shows two swipeable pages, downloaded songs at page 0 and unfinished downloads at page 1, and
 * lets the user bulk-select and delete rows in either one. onCreate sets context and then runs
 * initViews, initData and initListeners in that order, because the listeners and the page callback
 * read the views, fragments and context those steps fill. The edit toggle, select-all and delete
 * handlers all reach into the current fragment's adapter and change its editMap, checkedMap,
 * selectedList and dataList directly. Deletion runs in an AsyncTask that clears database rows and
 * files off the main thread. It posts each list change back to the UI thread and sends one
 * EventBus event per song.
 */
package com.drabedex.android.songsfifty.music.downloadMagager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.FragmentPagerController;
import com.drabedex.android.songsEnglish.proguard.MusicDbHelper;
import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsfifty.AbsCommonActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.MusicFileModelEvent;
import com.drabedex.android.songsfifty.download.DownloadManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理界面
 */
public class MusicDownloadManagerActivity extends AbsCommonActivity {
    /**
     * Set to this activity in onCreate before anything else runs. The page callback, the dialogs
     * and the database helpers all use it, so it is null until then.
     */
    Context context;
    ImageView backImg, updateImg;
    TextView titleText;
    ViewPager viewPager;
    LinearLayout parentLayout, checkLayout, deleteLayout;
    TextView tabDownloadedText, tabDownloadingText;
    View indicatorDownloaded, indicatorDownloading;
    RelativeLayout tabDownloadedLayout, tabDownloadingLayout;
    /**
     * Kept so that the downloaded page can be handed the same mode each time it is shown.
     */
    boolean editMode;//编辑模式
    List<Fragment> fragments = new ArrayList<>();
    /**
     * 0 means the downloaded page and 1 the downloading page. Select-all and delete read it to
     * pick which adapter to act on, and any value other than 1 counts as the downloaded page.
     */
    int currentPage;//当前停留页面。
    MusicFragmentPageDownloading downloadingFragment;
    MusicFragmentPageDownloaded downloadedFragment;
    @Override
    protected void initViews() {
        titleText = (TextView) findViewById(R.id.tv_title);
        backImg = (ImageView) findViewById(R.id.back_img);
        updateImg = (ImageView) findViewById(R.id.update_img);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        parentLayout = (LinearLayout) findViewById(R.id.parent_lin);
        checkLayout = (LinearLayout) findViewById(R.id.check_lin);
        deleteLayout = (LinearLayout) findViewById(R.id.del_lin);
        tabDownloadedText = (TextView) findViewById(R.id.txt1);
        tabDownloadingText = (TextView) findViewById(R.id.txt2);
        indicatorDownloaded = findViewById(R.id.view1);
        indicatorDownloading = findViewById(R.id.view2);
        tabDownloadedLayout = (RelativeLayout) findViewById(R.id.ainmation_Rel);//已下载
        tabDownloadingLayout = (RelativeLayout) findViewById(R.id.audio_Rel);//下载中
    }

    /**
     * 删除本地文件
     */
    void deleteLocalFile(MusicFileModel file) {
        // Called from deleteSelectedDownloaded's background thread for each finished record that
        // matches.
        MusicFileUtils.deleteLocalFile(file, context);
    }

    /**
     * 设置下载中列表各项的编辑状态
     */
    void setDownloadingChecked(boolean isCheck) {
        // Puts every downloading row in or out of edit state, keyed by the row's URL, so rows
        // sharing a URL share one entry. The fragment's adapter must already exist, since it is
        // used without a null check.
        DownloadListAdapter adapter = this.downloadingFragment.getAdapter();
        if (adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                String url = adapter.dataList.get(i).getUrl();
                adapter.editMap.put(url, isCheck);
            }
        }
        // The refresh runs even when the list is empty.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initData() {
        // Starts with the downloaded indicator showing, to match the default page 0.
        indicatorDownloaded.setVisibility(View.VISIBLE);
        indicatorDownloading.setVisibility(View.GONE);
        backImg.setVisibility(View.VISIBLE);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText("下载管理");
        downloadingFragment = new MusicFragmentPageDownloading();
        downloadedFragment = new MusicFragmentPageDownloaded();
        // The order of adding fixes the page indexes: downloaded is 0 and downloading is 1.
        fragments.add(downloadedFragment);
        fragments.add(downloadingFragment);
        // The pager reports page changes only through the listener set below. That listener is
        // what restyles the tabs and updates currentPage.
        FragmentPagerController adapter = new FragmentPagerController(getSupportFragmentManager(), viewPager, fragments);
        adapter.setPageChangeListener(new FragmentPagerController.PageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Recorded so that select-all and delete act on the list the user is looking at.
                currentPage = position;
                switch (position) {
                    case 0:
                        tabDownloadedText.setTextColor(context.getResources().getColor(R.color.manager_option_select));
                        tabDownloadingText.setTextColor(context.getResources().getColor(R.color.manager_option_select_no));
                        indicatorDownloaded.setVisibility(View.VISIBLE);
                        indicatorDownloading.setVisibility(View.GONE);
                        // The mode is passed on only once the page's adapter has been built.
                        if (downloadedFragment.getAdapter() != null) {
                            downloadedFragment.setEditMode(editMode);
                        }
                        break;
                    // Page 1 only restyles the tabs; the downloading page is not given the edit
                    // mode here.
                    case 1:
                        tabDownloadedText.setTextColor(context.getResources().getColor(R.color.manager_option_select_no));
                        tabDownloadingText.setTextColor(context.getResources().getColor(R.color.manager_option_select));
                        indicatorDownloaded.setVisibility(View.GONE);
                        indicatorDownloading.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
        // Chooses the start page. It is downloaded if any record has progress 100, otherwise
        // downloading if any has progress under 100, otherwise currentPage keeps its default of 0.
        // For example, no finished rows and two unfinished ones opens page 1.
        List<MusicFileModel> recordList = MusicDbHelper.queryByWhere(context, "  progress = 100 ");
        if (recordList != null && recordList.size() > 0) {
            currentPage = 0;
        } else {
            recordList = MusicDbHelper.queryByWhere(context, "  progress < 100 ");
            if (recordList != null && recordList.size() > 0) {
                currentPage = 1;
            }
        }
        viewPager.setCurrentItem(currentPage);
    }

    /**
     * 设置已下载列表各项的编辑状态
     */
    void setDownloadedChecked(boolean isCheck) {
        // The same as setDownloadingChecked, but for the downloaded adapter, which must also exist
        // already.
        DownloadedAdapter adapter = this.downloadedFragment.getAdapter();
        if (adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {
                String url = adapter.dataList.get(i).getUrl();
                adapter.editMap.put(url, isCheck);
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initListeners() {
        backImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tabDownloadedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to page 0 and sends the current edit mode again, as the page callback
                // does.
                viewPager.setCurrentItem(0);
                if (downloadedFragment.getAdapter() != null) {
                    downloadedFragment.setEditMode(editMode);
                }
            }
        });
        tabDownloadingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
            }
        });
        updateImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The toggle shows or hides the bar that holds select-all and delete, swaps the
                // icon, and sets the edit flag on every row of both lists, not only the visible
                // one. Leaving edit mode changes only the editMap flags; checkedMap and
                // selectedList keep their entries.
                if (!editMode) {
                    editMode = true;
                    parentLayout.setVisibility(View.VISIBLE);
                    updateImg.setImageResource(R.drawable.song_edit_done);
                    //下载管理
                    setDownloadingChecked(true);
                    //已下载
                    setDownloadedChecked(true);
                } else {
                    editMode = false;
                    parentLayout.setVisibility(View.GONE);
                    updateImg.setImageResource(R.drawable.song_edit);
                    setDownloadingChecked(false);
                    //已下载
                    setDownloadedChecked(false);
                }
            }
        });
        //全选
        checkLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Marks each row checked by URL and adds its model to selectedList once, with
                // contains skipping models already there. Pressing it twice therefore leaves the
                // selection the same size.
                if (currentPage == 1) {
                    DownloadListAdapter adapter = downloadingFragment.getAdapter();
                    for (int i = 0; i < adapter.getCount(); i++) {
                        MusicFileModel fileModel = adapter.dataList.get(i);
                        adapter.checkedMap.put(fileModel.getUrl(), true);
                        if (!adapter.selectedList.contains(fileModel)) {
                            adapter.selectedList.add(fileModel);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    DownloadedAdapter adapter = downloadedFragment.getAdapter();
                    for (int i = 0; i < downloadedFragment.getAdapter().getCount(); i++) {
                        MusicFileModel fileModel = adapter.dataList.get(i);
                        adapter.checkedMap.put(fileModel.getUrl(), true);
                        if (!adapter.selectedList.contains(fileModel)) {
                            adapter.selectedList.add(fileModel);
                        }

                    }
                    adapter.notifyDataSetChanged();
                }

            }
        });

        //批量删除
        deleteLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (currentPage == 1) {//下载中
                    deleteSelectedDownloading();
                } else {//已下载
                    deleteSelectedDownloaded();
                }
            }

        });
    }

    /**
     * 下载中功能
     */
    void deleteSelectedDownloading() {
        // With nothing selected this only shows a toast. Otherwise it opens a confirm dialog, and
        // the confirm button starts the background delete.
        final DownloadListAdapter selected = downloadingFragment.getAdapter();
        System.out.println("=================下载中==选中的数据==" + selected.selectedList.size());

        // count is fixed here, before the dialog opens, so the loop below walks this many entries.
        // The size check inside the loop skips any index that has since gone past the end of
        // selectedList.
        final int count = selected.selectedList.size();
        if (count > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTheme);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            // Touches outside do not close the dialog, so only the two buttons can end it.
            alertDialog.setCanceledOnTouchOutside(false);
            Window window = alertDialog.getWindow();
            // The custom layout goes on the shown dialog's window, and the confirm and cancel
            // images are looked up in it.
            window.setContentView(R.layout.dialog_music_delete_download);
            ImageView sureImg = (ImageView) window.findViewById(R.id.image_download_sure);
            ImageView cancelImg = (ImageView) window.findViewById(R.id.image_download_cancel);
            cancelImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                }
            });
            sureImg.setOnClickListener(new View.OnClickListener() {

                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View view) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }
                    // The last two arguments make it indeterminate and not cancelable, so it stays
                    // up until onPostExecute dismisses it.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "正在删除中...", true, false);
                    progressDialog.show();
                    // For each selected song, in order: stop its download, look up its unfinished
                    // rows, delete its database row, reset it through AgeDao, delete the partial
                    // files found, update the list on the UI thread, and post the event. Each song
                    // has its own try, so an exception skips only that song's remaining steps and
                    // the loop goes on.
                    new AsyncTask<Void, Void, Void>() {
                        protected Void doInBackground(Void... params) {
                            if (count > 0) {
                                for (int i = 0; i < count; i++) {
                                    try {
                                        if (selected.selectedList.size() > i) {
                                            final MusicFileModel selectModel = selected.selectedList.get(i);
                                            if (selectModel != null) {
                                                String key = selectModel.getUrl();
                                                // The URL is the one key used for the download
                                                // manager, the database and the adapter's maps.
                                                DownloadManager.getInstance().removeDownload(key);
                                                //移除后台下载线程
                                                // Runs before deleteByUrl and resetDownload, so the
                                                // unfinished rows are still there to name their
                                                // partial files. Single quotes in the URL are doubled
                                                // to keep it inside the SQL string literal, e.g. a'b
                                                // becomes a''b.
                                                List<MusicFileModel> recordList = MusicDbHelper
                                                        .queryByWhere(context, "  progress < 100 and url='"
                                                                + String.valueOf(selectModel.getUrl()).replace("'", "''") + "'");
                                                MusicDbHelper.deleteByUrl(context, key);
                                                AgeDao.resetDownload(context, key);
                                                if (recordList.size() > 0) {
                                                    for (int k = 0; k < recordList.size(); k++) {
                                                        MusicFileUtils.deleteDownloadFile(recordList.get(k), context);
                                                    }
                                                }
                                                // The list's rows change on the UI thread, with the
                                                // list told at once.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Drops the song's map entries and every row whose
                                                        // conid matches. The loop walks backwards so that a
                                                        // removal does not shift rows it has not yet
                                                        // checked.
                                                        selected.editMap.remove(selectModel.getUrl());
                                                        selected.checkedMap.remove(selectModel.getUrl());
                                                        for (int j = selected.dataList.size() - 1; j >= 0; j--) {
                                                            if (selected.dataList.get(j).getConid() == selectModel.getConid()) {
                                                                selected.dataList.remove(j);
                                                            }
                                                        }
                                                        selected.notifyDataSetChanged();
                                                    }
                                                });
                                                // Other EventBus subscribers learn of the deletion
                                                // through this event. It is posted from the
                                                // background thread, right after the row update is
                                                // queued.
                                                MusicFileModelEvent modelEvent = new MusicFileModelEvent();
                                                modelEvent.setFileModel(selectModel);
                                                modelEvent.setTag("2");
                                                modelEvent.setMsg("DELETE_SONG");
                                                EventBus.getDefault().post(modelEvent);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Queued behind all the row updates already posted, so the selection
                            // is cleared only after every removed row has been handled on the UI
                            // thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selected.selectedList.clear();
                                }
                            });
                            return null;
                        }

                        // Runs on the main thread after doInBackground and after the row
                        // changes it posted there.
                        protected void onPostExecute(Void aVoid) {
                            progressDialog.dismiss();
                            selected.notifyDataSetChanged();

                        }
                    }.execute();
                }
            });
        } else {
            Toast.makeText(context, "请选择数据", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 已下载功能
     */
    void deleteSelectedDownloaded() {
        // Resets the stored int under "ischecknum" to 0 each time delete is pressed on this page,
        // even when nothing is selected.
        AppUtils.saveInt(context, 0, "ischecknum");
        final DownloadedAdapter selected = downloadedFragment.getAdapter();
        System.out.println("=====已下载==选中的数据==" + selected.selectedList.size());
        final int count = selected.selectedList.size();
        if (count > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.dialogTheme);
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            alertDialog.setCanceledOnTouchOutside(false);
            Window window = alertDialog.getWindow();
            window.setContentView(R.layout.dialog_music_delete_download);
            ImageView sureImg = (ImageView) window.findViewById(R.id.image_download_sure);
            ImageView cancelImg = (ImageView) window.findViewById(R.id.image_download_cancel);
            cancelImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (alertDialog != null) {
                        alertDialog.cancel();
                    }
                }
            });
            sureImg.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    /**通知主界面刷新*/
                    Intent intent = new Intent();
                    // The broadcast goes out as soon as the user confirms, before any file is
                    // deleted. setPackage limits its receivers to that one package.
                    intent.setPackage("com.drabedex.android.songsfifty");
                    intent.setAction("action.localmusicupdate");
                    intent.putExtra("update", true);
                    sendBroadcast(intent);

                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "正在删除中...", true, false);
                    progressDialog.show();
                    new AsyncTask<Void, Void, Void>() {

                        // For each selected song: post the event first, then, if the URL is
                        // non-empty, delete every finished record with that URL from the database
                        // and from storage, then update the list on the UI thread. If get(i)
                        // throws for an index past the end, the catch skips that song.
                        protected Void doInBackground(Void... params) {

                            if (count > 0) {
                                for (int i = 0; i < count; i++) {
                                    try {
                                        final MusicFileModel selectModel = selected.selectedList.get(i);
                                        MusicFileModelEvent modelEvent = new MusicFileModelEvent();
                                        modelEvent.setFileModel(selectModel);
                                        modelEvent.setTag("2");
                                        modelEvent.setMsg("DELETE_SONG");
                                        EventBus.getDefault().post(modelEvent);
                                        if (selectModel.getUrl() != null && selectModel.getUrl().length() != 0) {
                                            List<MusicFileModel> recordList = MusicDbHelper.queryByWhere(context, "  progress = 100 and url='"
                                                    + selectModel.getUrl().replace("'", "''") + "'");
                                            // Each match is deleted by its own URL, which equals
                                            // the queried one, and its file is then removed.
                                            for (int k = 0; k < recordList.size(); k++) {
                                                MusicDbHelper.deleteByUrl(context, recordList.get(k).getUrl());
                                                deleteLocalFile(recordList.get(k));
                                            }
                                        }
                                        // The list's rows change on the UI thread, with the
                                        // list told at once.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The same row removal as on the downloading page,
                                                // applied to the downloaded adapter.
                                                selected.editMap.remove(selectModel.getUrl());
                                                selected.checkedMap.remove(selectModel.getUrl());
                                                for (int j = selected.dataList.size() - 1; j >= 0; j--) {
                                                    if (selected.dataList.get(j).getConid() == selectModel.getConid()) {
                                                        selected.dataList.remove(j);
                                                    }
                                                }
                                                selected.notifyDataSetChanged();
                                            }
                                        });
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    selected.selectedList.clear();
                                }
                            });
                            return null;
                        }

                        protected void onPostExecute(Void aVoid) {
                            progressDialog.dismiss();
                            selected.notifyDataSetChanged();

                        }
                    }.execute();
                }
            });
        } else {
            Toast.makeText(context, "请选择数据", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_download_manager);
        // Must come before the init calls, because initData's queries and the page callback read
        // context.
        context = this;
        initViews();
        initData();
        initListeners();
    }
}
