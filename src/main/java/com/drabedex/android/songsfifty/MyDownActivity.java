/*
 * Manages downloads on two pager pages: page 0 lists downloads still in progress, and page 1 lists
 * finished ones. The page shown first depends on which kind the database holds. Tab clicks and
 * page changes keep currentPage and the tab highlight in step. The title-bar button toggles
 * editMode, which shows the action bar and flags every row in both adapters. The select-all and
 * delete controls act on the current page's adapter; delete asks for confirmation, then removes
 * records and files in a background task while rows leave the list on the UI thread.
 */
package com.drabedex.android.songsfifty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.drabedex.android.songsEnglish.proguard.DownloadingListAdapter;
import com.drabedex.android.songsEnglish.proguard.FragmentPagerController;
import com.drabedex.android.songsEnglish.proguard.SongListAdapter;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.download.DownloadManager;
import com.drabedex.android.songsfifty.fragment.FragmentPageDownload;
import com.drabedex.android.songsfifty.fragment.FragmentPageDownloaded;
import com.drabedex.android.songsfifty.view.TitleBar;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载管理
 */
public class MyDownActivity extends BaseFragmentActivity {
    /**
     * Set to this activity in onCreate before any init method runs; database queries, dialogs,
     * toasts and tab colours all use it.
     */
    Context context;
    LinearLayout parentLayout, checkLayout, deleteLayout;
    TextView firstTabText, secondTabText;
    RelativeLayout downloadingTab, downloadedTab;
    /**
     * Index of the visible page, 0 for downloading and 1 for downloaded; the select-all and delete
     * handlers pick their adapter from it, and it stays 0 when neither start-up query finds rows.
     */
    int currentPage;
    /**
     * True while the title-bar button is in its done state; it also decides whether the downloaded
     * page's rows get flagged each time that page is shown.
     */
    boolean editMode;
    ViewPager viewPager;
    FragmentPageDownload downloadingFragment;
    FragmentPageDownloaded downloadedFragment;
    /**
     * Holds the pages in pager order, so index 0 must be the downloading fragment and index 1 the
     * downloaded one to match currentPage.
     */
    List<Fragment> fragments = new ArrayList<Fragment>();
    private TitleBar titleBar;
    private ImageView editButton;

    @Override
    public int getLayoutId() {
        return R.layout.ac_my_down;
    }

    void removeFile(FileModel fileModel) {
        AppUtils.removeDownloadedFile(fileModel, context);
    }

    /**
     * Writes the same flag into checkStates for each row's URL and then redraws; rows sharing a
     * URL share one entry. The adapter is used without a null check, so the fragment must already
     * have built it.
     */
    void setAllDownloadingChecked(boolean flag) {
        DownloadingListAdapter adapter = downloadingFragment.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.checkStates.put(adapter.items.get(i).getUrl(), flag);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initViews() {
        // Looks up every view once; initData and initListeners use these fields, so this must run
        // first. The edit button is found inside the title bar, not the activity layout.
        titleBar = (TitleBar) this.findViewById(R.id.titlebar);
        editButton = (ImageView) titleBar.findViewById(R.id.image_navigation_bar_right);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        parentLayout = (LinearLayout) findViewById(R.id.parent_lin);
        checkLayout = (LinearLayout) findViewById(R.id.check_lin);
        deleteLayout = (LinearLayout) findViewById(R.id.del_lin);
        firstTabText = (TextView) findViewById(R.id.txt1);
        secondTabText = (TextView) findViewById(R.id.txt2);
        downloadingTab = (RelativeLayout) findViewById(R.id.ainmation_Rel);
        downloadedTab = (RelativeLayout) findViewById(R.id.audio_Rel);
    }

    /**
     * Same as setAllDownloadingChecked but for the downloaded page's adapter, which must likewise
     * exist when this runs.
     */
    void setAllDownloadedChecked(boolean flag) {
        SongListAdapter adapter = downloadedFragment.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.checkStates.put(adapter.items.get(i).getUrl(), flag);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initData() {
        titleBar.setTextViewTitle("下载管理");
        // Both pages are created here and handed to the pager controller in list order.
        downloadingFragment = new FragmentPageDownload();
        downloadedFragment = new FragmentPageDownloaded();

        fragments.add(downloadingFragment);
        fragments.add(downloadedFragment);

        FragmentPagerController fragmentPagerController = new FragmentPagerController(getSupportFragmentManager(), viewPager, fragments);
        fragmentPagerController
                .setPageChangeListener(new FragmentPagerController.PageChangeListener() {

                    @Override
                    public void onPageSelected(int position) {
                        // Recorded first so the check and delete handlers act on the page now
                        // shown.
                        currentPage = position;
                        switch (position) {
                            case 0:
                                downloadingTab.setBackgroundResource(R.drawable.radius_two);
                                downloadedTab.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                                break;
                            case 1:
                                downloadingTab.setBackgroundColor(context.getResources().getColor(R.color.transparent));
                                downloadedTab.setBackgroundResource(R.drawable.radius_two);
                                // Re-applies the current edit mode to the downloaded rows whenever
                                // that page is selected; the guard skips this while the fragment
                                // has no adapter yet.
                                if (downloadedFragment.getAdapter() != null) {
                                    downloadedFragment.setAllChecked(editMode);
                                }
                                break;
                        }
                    }
                });

        // Chooses the start page: any record with states 0 and progress under 100 opens page 0;
        // otherwise any with progress exactly 100 opens page 1; with neither, currentPage keeps
        // its default 0. For example, no unfinished rows and three finished ones gives page 1.
        List<FileModel> fileModels = AgeDao.queryFileModels(context,
                " states = " + 0 + " and progress < 100 ");
        if (fileModels != null && fileModels.size() > 0) {
            currentPage = 0;
        } else {
            List<FileModel> downloadedModels = AgeDao.queryFileModels(context,
                    " states = " + 0 + " and progress = 100 ");
            if (downloadedModels != null && downloadedModels.size() > 0) {
                currentPage = 1;
            }
        }
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    protected void initListeners() {
        downloadingTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only moves the pager; currentPage and the tab backgrounds change in
                // onPageSelected.
                viewPager.setCurrentItem(0);
            }
        });

        downloadedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(1);
                // Same re-application of edit mode as in onPageSelected, so the downloaded rows
                // match even when that page was already showing.
                if (downloadedFragment.getAdapter() != null) {
                    downloadedFragment.setAllChecked(editMode);
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Entering edit mode shows the action bar, swaps the icon and flags the rows of
                // both pages; leaving reverses all three. Both adapters must exist by the first
                // tap.
                if (!editMode) {
                    editMode = true;

                    parentLayout.setVisibility(View.VISIBLE);
                    editButton.setImageResource(R.drawable.song_edit_done);
                    setAllDownloadingChecked(true);
                    setAllDownloadedChecked(true);
                } else {
                    editMode = false;
                    parentLayout.setVisibility(View.GONE);
                    editButton.setImageResource(R.drawable.song_edit);
                    setAllDownloadingChecked(false);
                    setAllDownloadedChecked(false);
                }
            }
        });
        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks each row of the current page in checkedStates and adds it to selectedItems
                // once; the contains test stops a repeat tap from adding duplicates, which would
                // inflate the count the delete uses.
                if (currentPage == 0) {
                    DownloadingListAdapter adapter = downloadingFragment.getAdapter();
                    for (int j = 0; j < adapter.getCount(); j++) {
                        FileModel fileModel = adapter.items.get(j);
                        adapter.checkedStates.put(fileModel.getUrl(), true);
                        if (!adapter.selectedItems.contains(fileModel)) {
                            adapter.selectedItems.add(fileModel);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    SongListAdapter adapter = downloadedFragment.getAdapter();
                    for (int j = 0; j < downloadedFragment.getAdapter().getCount(); j++) {
                        FileModel fileModel = adapter.items.get(j);
                        adapter.checkedStates.put(fileModel.getUrl(), true);
                        if (!adapter.selectedItems.contains(fileModel)) {
                            adapter.selectedItems.add(fileModel);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page shown when delete is tapped decides which kind of record is removed.
                if (currentPage == 0) {
                    deleteSelectedDownloading();
                } else {
                    deleteSelectedDownloaded();
                }
            }
        });
    }


    /**
     * The dialog is shown before its window's content view is set, so the custom layout replaces
     * the built-in content; tapping outside does not close it.
     */
    void deleteSelectedDownloading() {
        final DownloadingListAdapter adapter = downloadingFragment.getAdapter();
        System.out.println("=================下载中==选中的数据==" + adapter.selectedItems.size());

        // Taken now, before the dialog; the background loop walks this many positions even if the
        // selection changes later.
        final int selectedCount = adapter.selectedItems.size();
        if (selectedCount > 0)//如果有选中的item，弹出对话框提示
        {
            final AlertDialog deleteDialog = new AlertDialog.Builder(this, R.style.dialogTheme).create();
            deleteDialog.show();
            deleteDialog.setCanceledOnTouchOutside(false);
            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.dialog_delete_download);
            ImageView sure = (ImageView) window.findViewById(R.id.image_download_sure);
            ImageView cancel = (ImageView) window.findViewById(R.id.image_download_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (deleteDialog != null) {
                        deleteDialog.cancel();
                    }
                }
            });
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteDialog != null) {
                        deleteDialog.dismiss();
                    }

                    // The progress dialog is not cancelable and stays until onPostExecute
                    // dismisses it.
                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "正在删除中...",
                            true, false);
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (selectedCount > 0) {
                                for (int i = 0; i < selectedCount; i++) {//遍历选项
                                    // Each item runs in its own try, so an exception for one item
                                    // is swallowed and the loop moves to the next.
                                    try {
                                        // Positions past the current list size are skipped instead
                                        // of read, so a shrunken selection ends the work early.
                                        if (adapter.selectedItems.size() > i) {
                                            final FileModel fileModel = adapter.selectedItems.get(i);//根绝位置获得对象
                                            if (fileModel != null) {
                                                String url = fileModel.getUrl();
                                                // The download is stopped first, then the saved file
                                                // and the database row for the URL are deleted, then
                                                // any unfinished rows still found with that URL go
                                                // through AppUtils.removeDownloadingFile. Single
                                                // quotes in the URL are doubled to keep it inside
                                                // the SQL string literal.
                                                DownloadManager.getInstance().removeDownload(url);
                                                AgeDao.deleteFile(context, DownloadManager.getInstance().getSavePath(url));
                                                AgeDao.deleteByUrl(context, url);
                                                List<FileModel> fileModelList = AgeDao.queryFileModels(context,
                                                        " states = " + 0 + " and progress < 100 and url='"
                                                                + String.valueOf(url).replace("'", "''") + "'");
                                                if (fileModelList.size() > 0) {
                                                    for (int k = 0; k < fileModelList.size(); k++) {
                                                        AppUtils.removeDownloadingFile(fileModelList.get(k), context);
                                                    }
                                                }
                                                // The list's rows change on the UI thread, with
                                                // the list told at once.
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        adapter.checkStates.remove(fileModel.getUrl());
                                                        adapter.checkedStates.remove(fileModel.getUrl());
                                                        // Walks backwards so removing a row does not shift
                                                        // rows still to be checked; every row with this
                                                        // conid is removed, not just the first.
                                                        for (int j = adapter.items.size() - 1; j >= 0; j--) {
                                                            if (adapter.items.get(j).getConid() == fileModel.getConid()) {
                                                                adapter.items.remove(j);
                                                            }
                                                        }
                                                        adapter.notifyDataSetChanged();
                                                    }
                                                });
                                                // Subscribers learn of the removal through an event
                                                // tagged 2 with message DELETE_SONG, posted from the
                                                // background thread.
                                                FileModelEvent fileModelEvent = new FileModelEvent();
                                                fileModelEvent.setFileModel(fileModel);
                                                fileModelEvent.setTag("2");
                                                fileModelEvent.setMsg("DELETE_SONG");
                                                EventBus.getDefault().post(fileModelEvent);
                                            }
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Queued after all per-item row removals, so the selection is cleared
                            // last on the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.selectedItems.clear();//清除选中项
                                }
                            });
                            return null;
                        }

                        // Runs on the UI thread through onPostExecute: closes the progress dialog
                        // and redraws the list once more.
                        protected void onDeleteComplete(Void result) {
                            progressDialog.dismiss();
                            adapter.notifyDataSetChanged();//通知数据源改变了
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            onDeleteComplete(result);
                        }
                    };
                    progressDialog.show();
                    task.execute();
                }
            });

        } else//如果一个item都没有选中，则提示用户选择
        {
            // With nothing selected no dialog appears, only a short toast.
            Toast.makeText(context, "请选择数据", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 删除下载记录
     */
    void deleteSelectedDownloaded() {
        // The int stored under ischecknum is reset to 0 before anything else, whether or not rows
        // are selected.
        AppUtils.saveInt(context, 0, "ischecknum");

        final SongListAdapter adapter = downloadedFragment.getAdapter();
        System.out.println("=====已下载==选中的数据==" + adapter.selectedItems.size());

        final int selectedCount = adapter.selectedItems.size();
        // Uses the same confirmation dialog and progress flow as deleteSelectedDownloading, but on
        // the downloaded adapter.
        if (selectedCount > 0)//如果有选中的item，弹出对话框提示
        {
            final AlertDialog deleteDialog = new AlertDialog.Builder(this, R.style.dialogTheme).create();
            deleteDialog.show();
            deleteDialog.setCanceledOnTouchOutside(false);
            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.dialog_delete_download);
            ImageView sure = (ImageView) window.findViewById(R.id.image_download_sure);
            ImageView cancel = (ImageView) window.findViewById(R.id.image_download_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (deleteDialog != null) {
                        deleteDialog.cancel();
                    }
                }
            });
            sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (deleteDialog != null) {
                        deleteDialog.dismiss();
                    }

                    final ProgressDialog progressDialog = ProgressDialog.show(context, "", "正在删除中...",
                            true, false);
                    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (selectedCount > 0) {
                                for (int i = 0; i < selectedCount; i++) {//遍历选项
                                    try {
                                        // No size check here; a position past the list throws and
                                        // the catch skips that item.
                                        final FileModel fileModel = adapter.selectedItems.get(i);//根绝位置获得对象

                                        // The event is posted before any record goes, so it is
                                        // sent even when the URL is empty and nothing is deleted.
                                        FileModelEvent fileModelEvent = new FileModelEvent();
                                        fileModelEvent.setFileModel(fileModel);
                                        fileModelEvent.setTag("2");
                                        fileModelEvent.setMsg("DELETE_SONG");
                                        EventBus.getDefault().post(fileModelEvent);

                                        // Only a non-empty URL is looked up; every finished row
                                        // (states 0, progress 100) with that URL loses its
                                        // database row, then its file through removeFile.
                                        if (fileModel.getUrl() != null && fileModel.getUrl().length() != 0) {
                                            List<FileModel> fileModelList = AgeDao.queryFileModels(context, " states = " + 0 + " and progress = 100 and url='" +
                                                    fileModel.getUrl().replace("'", "''") + "'");
                                            for (int k = 0; k < fileModelList.size(); k++) {
                                                AgeDao.deleteByUrl(context, fileModelList.get(k).getUrl());
                                                removeFile(fileModelList.get(k));
                                            }
                                        }
                                        // The list's rows change on the UI thread, with the
                                        // list told at once.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.checkStates.remove(fileModel.getUrl());
                                                adapter.checkedStates.remove(fileModel.getUrl());
                                                // Backward walk by conid, as in the downloading
                                                // delete, removes every matching row without
                                                // skipping indexes.
                                                for (int j = adapter.items.size() - 1; j >= 0; j--) {
                                                    if (adapter.items.get(j).getConid() == fileModel.getConid()) {
                                                        adapter.items.remove(j);
                                                    }
                                                }
                                                adapter.notifyDataSetChanged();
                                            }
                                        });
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            // Queued after all row removals, so the selection clears last.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.selectedItems.clear();//清除选中项
                                }
                            });

                            return null;
                        }

                        // Called from onPostExecute on the UI thread to close the progress dialog
                        // and redraw.
                        protected void onDeleteComplete(Void result) {
                            progressDialog.dismiss();
                            adapter.notifyDataSetChanged();//通知数据源改变了
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            onDeleteComplete(result);
                        }
                    };
                    progressDialog.show();
                    task.execute();
                }
            });

        } else//如果一个item都没有选中，则提示用户选择
        {
            Toast.makeText(context, "请选择数据", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initData, whose queries and page listener use it; views, data and
        // listeners then run in the order each needs from the previous.
        context = this;
        initViews();
        initData();
        initListeners();
    }


}
