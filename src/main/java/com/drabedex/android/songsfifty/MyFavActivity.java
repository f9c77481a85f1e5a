/*
 * Shows the user's favourites in one list, where a tap toggles a row's mark or, when the row's
 * selection box is hidden, plays the list from that row. The title-bar button toggles editMode,
 * which shows the action bar and flags every row. Select-all fills selectedItems, and delete
 * removes favourite records in a background task after confirmation, then leaves edit mode. The
 * init methods run as initData, initListeners, initViews, each using fields the previous one set,
 * and a nonzero stored counter seen on resume reloads the list.
 */
package com.drabedex.android.songsfifty;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.SongListAdapter;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.view.TitleBar;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的收藏
 */
public class MyFavActivity extends MostBaseActivity {
    Context context;
    ListView listView;
    SongListAdapter adapter;
    LinearLayout parentLayout, checkLayout, deleteLayout;
    boolean editMode;
    private TitleBar titleBar;
    private ImageView editButton;
    /**
     * Backs the adapter and is the list handed to playback, so a play index refers to its order;
     * loadFavorites refills it in place.
     */
    List<FileModel> favoriteList = new ArrayList<FileModel>();

    @Override
    public int getLayoutId() {
        return R.layout.ac_my_collection;
    }

    /**
     * Writes the flag into checkStates for each row's URL and redraws; rows sharing a URL share
     * one entry.
     */
    void setAllChecked(boolean flag) {
        for (int i = 0; i < adapter.getCount(); i++) {
            adapter.checkStates.put(adapter.items.get(i).getUrl(), flag);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void initData() {
        // Finds the views; it runs first so initListeners and initViews have their fields.
        titleBar = (TitleBar) this.findViewById(R.id.titlebar);
        editButton = (ImageView) titleBar.findViewById(R.id.image_navigation_bar_right);
        listView = (ListView) findViewById(R.id.listview);
        parentLayout = (LinearLayout) findViewById(R.id.parent_lin);
        checkLayout = (LinearLayout) findViewById(R.id.check_lin);
        deleteLayout = (LinearLayout) findViewById(R.id.del_lin);
    }

    @Override
    protected void initListeners() {
        // Sets the title and builds the list; needs listView and context, both set before this
        // runs.
        titleBar.setTextViewTitle("我的收藏");
        initList();
    }

    @Override
    protected void initViews() {
        // Entering edit mode shows the action bar, sets the done icon and flags all rows; a second
        // tap reverses each step.
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!editMode) {
                    editMode = true;

                    parentLayout.setVisibility(View.VISIBLE);
                    editButton.setImageResource(R.drawable.song_edit_done);
                    setAllChecked(true);
                } else {
                    editMode = false;
                    parentLayout.setVisibility(View.GONE);
                    editButton.setImageResource(R.drawable.song_edit);
                    setAllChecked(false);
                }
            }
        });

        deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        checkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks every row checked and adds each to selectedItems once; the contains test
                // stops repeat taps from duplicating entries and inflating the delete count.
                for (int i = 0; i < adapter.getCount(); i++) {
                    FileModel fileModel = adapter.items.get(i);
                    adapter.checkedStates.put(fileModel.getUrl(), true);
                    if (!adapter.selectedItems.contains(fileModel)) {
                        adapter.selectedItems.add(fileModel);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void initList() {
        loadFavorites();
        // The adapter is built on favoriteList, which loadFavorites has just filled.
        adapter = new SongListAdapter(context, favoriteList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
                // The row's down_img visibility picks the action: visible toggles the mark, hidden
                // plays.
                if (v.findViewById(R.id.down_img).getVisibility() == View.VISIBLE) {//选择框可见时切换选中状态，否则播放
                    System.out.println("=====选择===" + adapter.items.size());
                    try {
                        // Flips the Boolean stored for the row's URL. A URL with no entry makes
                        // unboxing the null throw, and the catch then stores false.
                        if (adapter.checkedStates.get(adapter.items.get(index).getUrl())) {
                            adapter.checkedStates.put(adapter.items.get(index).getUrl(), false);
                        } else {
                            adapter.checkedStates.put(adapter.items.get(index).getUrl(), true);
                        }
                    } catch (Exception e) {
                        adapter.checkedStates.put(adapter.items.get(index).getUrl(), false);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    System.out.println("播放");
                    // The index goes straight to playback, so favoriteList must be in the order
                    // the rows show.
                    AppUtils.playFileList(favoriteList, context, index);
                }
            }
        });
    }

    /**
     * 加载数据
     */
    void loadFavorites() {
        // Clears and refills in place; favourites that AppUtils reports as downloaded get progress
        // 100 before being added.
        favoriteList.clear();
        List<FileModel> list = AppUtils.getFavoriteList(context);
        for (int i = 0; i < list.size(); i++) {
            FileModel fileModel = list.get(i);
            if (AppUtils.isDownloaded(context, fileModel)) {
                fileModel.setProgress(100);
            }
            favoriteList.add(fileModel);
        }
    }

    /**
     * 刷新列表
     */
    public void refreshFavorites() {
        loadFavorites();
        // In edit mode each row keeps its stored checkedStates value, a row without one gets
        // false, and every row's checkStates becomes true. For example, rows A (true), B (false)
        // and a new C end as true, false, false, all flagged.
        if (editMode) {
            for (int i = 0; i < adapter.getCount(); i++) {
                String fileModelUrl = adapter.items.get(i).getUrl();
                if (adapter.checkedStates.containsKey(fileModelUrl)) {
                    if (adapter.checkedStates
                            .get(fileModelUrl)) {
                        adapter.checkedStates.put(fileModelUrl,
                                true);
                    } else {
                        adapter.checkedStates.put(fileModelUrl,
                                false);
                    }
                } else {
                    adapter.checkedStates.put(fileModelUrl,
                            false);
                }
                adapter.checkStates.put(fileModelUrl, true);
            }
        }
        adapter.notifyDataSetChanged();//通知数据源改变了
    }

    /**
     * 删除收藏记录
     */
    void deleteSelected() {
        // Resets the int stored under ischecknum to 0 before the selection is checked.
        AppUtils.saveInt(context, 0, "ischecknum");

        System.out.println("=====已下载==选中的数据==" + adapter.selectedItems.size());

        final int selectedCount = adapter.selectedItems.size();
        if (selectedCount > 0)//如果有选中的item，弹出对话框提示
        {
            // Shown before its content view is set so the custom layout replaces the built-in
            // content; its image is then swapped for the favourites picture.
            final AlertDialog deleteDialog = new AlertDialog.Builder(this, R.style.dialogTheme).create();
            deleteDialog.show();
            deleteDialog.setCanceledOnTouchOutside(false);
            Window window = deleteDialog.getWindow();
            window.setContentView(R.layout.dialog_delete_download);
            ImageView dialogImageView = (ImageView) window.findViewById(R.id.image_download_dialog);
            dialogImageView.setBackgroundResource(R.drawable.delete_my_collection);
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
                                    // Each position up to the count taken when delete was tapped
                                    // is read here, outside the try, and the event is posted
                                    // before the record is deleted.
                                    final FileModel fileModel = adapter.selectedItems.get(i);//根绝位置获得对象

                                    FileModelEvent fileModelEvent = new FileModelEvent();
                                    fileModelEvent.setFileModel(fileModel);
                                    fileModelEvent.setTag("2");
                                    fileModelEvent.setMsg("DELETE_SONG");
                                    EventBus.getDefault().post(fileModelEvent);

                                    try {
                                        // Unfavoriting deletes the favourite record (states 1);
                                        // failures here are ignored.
                                        AgeDao.deleteByType(context, 1, fileModel.getUrl());
                                    } catch (Exception e) {
                                    }
                                    // The list's rows change on the UI thread, with the list
                                    // told at once.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            adapter.checkStates.remove(fileModel.getUrl());
                                            adapter.checkedStates.remove(fileModel.getUrl());
                                            // Backward walk removes every row with this conid
                                            // without skipping indexes.
                                            for (int j = adapter.items.size() - 1; j >= 0; j--) {
                                                if (adapter.items.get(j).getConid() == fileModel.getConid()) {
                                                    adapter.items.remove(j);
                                                }
                                            }
                                            adapter.notifyDataSetChanged();
                                        }
                                    });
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

                        protected void onDeleteComplete(Void result) {
                            progressDialog.dismiss();
                            adapter.notifyDataSetChanged();//通知数据源改变了
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            onDeleteComplete(result);
                        }
                    };
                    // Edit mode is left right after the task starts, not when it ends: the action
                    // bar hides, the icon resets and all rows are unflagged while deletion may
                    // still run.
                    progressDialog.show();
                    task.execute();
                    editMode = false;

                    parentLayout.setVisibility(View.GONE);
                    editButton.setImageResource(R.drawable.song_edit);
                    setAllChecked(false);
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
        context = this;
        // initData finds the views, initListeners builds the list and initViews attaches click
        // handlers; each step needs the views or adapter set by the ones before it.
        initData();
        initListeners();
        initViews();

    }

    @Override
    public void onResume() {
        super.onResume();

        // The Handler is made in onResume, so the check runs on the main thread 100 ms later. A
        // nonzero fragment_page_down_num is reset to 0 and the list refreshed, so each nonzero
        // value causes one refresh.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int downNum = AppUtils.getInt(context, "fragment_page_down_num");
                if (downNum != 0) {
                    AppUtils.saveInt(context, 0, "fragment_page_down_num");
                    refreshFavorites();
                }
            }
        }, 100);

    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
