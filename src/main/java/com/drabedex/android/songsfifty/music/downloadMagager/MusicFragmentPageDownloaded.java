/*
 * Shows finished downloads, that is records with progress 100 newest first by updateTime, and a
 * tap on a row either flips its check or opens the player. Setup runs in onActivityCreated: it
 * loads the rows, builds the adapter and starts a thread that fills in missing durations from the
 * media store, then signals the handler to refresh. fileList is refilled in place and shared by
 * the adapter, the loader and that thread. The host activity drives edit mode through setEditMode
 * and the adapter's maps, and onResume reloads the list when a stored counter of new downloads is
 * non-zero.
 */
package com.drabedex.android.songsfifty.music.downloadMagager;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drabedex.android.songsEnglish.proguard.MusicDbHelper;
import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.MusicPlayListEntity;
import com.drabedex.android.songsfifty.music.playmusic.MusicActivity;

import java.util.ArrayList;
import java.util.List;

public class MusicFragmentPageDownloaded extends Fragment {

    View rootView;
    Context context;
    ListView listView;
    DownloadedAdapter adapter;
    /**
     * Passed to the adapter and to the duration thread; loadDownloadedFiles clears and refills
     * this same object.
     */
    public List<MusicFileModel> fileList;
    /**
     * Set by the activity. reloadKeepingChecks reads it to put reloaded rows back into edit state.
     */
    boolean editMode = false;

    /**
     * Created on the main thread, so message 123 sent from the duration thread refreshes the
     * adapter there. It does nothing if the adapter has not been built yet.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 123) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Turns milliseconds into mm:ss, padding each part to two digits, and minutes are not capped
     * at 59. For example, 185000 ms is 185 s, which gives "03:05", and 6000000 ms gives "100:00".
     */
    private String formatDuration(long duration) {
        duration = duration / 1000;
        String min = (duration / 60) + "";
        if (min.length() < 2) {
            min = "0" + min;
        }
        String sec = (duration % 60) + "";
        if (sec.length() < 2) {
            sec = "0" + sec;
        }
        return min + ":" + sec;
    }

    //计算音频时长
    private void loadDurations(final List<MusicFileModel> musicList) {
        // Only rows with a null or empty count_time are looked up. It first queries the media
        // store for audio titled with the song's name. If nothing is found, it scans the local
        // file and queries again by localname. Each match with a positive duration writes
        // count_time to the database and to the model, so when there are several matches the last
        // one wins.
        for (int i = 0; i < musicList.size(); i++) {
            if (musicList.get(i).getCount_time() == null || musicList.get(i).getCount_time().equals("")) {
                ContentResolver resolver = getActivity().getContentResolver();
                Cursor musicCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                        MediaStore.Audio.Media.TITLE + "=?", new String[]{musicList.get(i).getName()}, null);
                if (musicCursor != null && musicCursor.getCount() > 0) {
                    musicCursor.moveToFirst();
                    while (!musicCursor.isAfterLast()) {
                        int finalDuration = musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                        if (finalDuration > 0) {
                            String countTime = formatDuration(finalDuration);
                            MusicDbHelper.updateCountTime(context, musicList.get(i).getUrl(), countTime);
                            musicList.get(i).setCount_time(countTime);
                        }
                        musicCursor.moveToNext();
                    }
                    musicCursor.close();
                } else {
                    String localPath = MusicFileUtils.getLocalPath(musicList.get(i).getUrl(), context, musicList.get(i).getLocalname());
                    // 添加到媒体库
                    MediaScannerConnection.scanFile(context, // 上下文对象
                            new String[]{localPath}, // 扫描的文件路径
                            null, // 扫描的格式限制 空为不限制
                            null); // 扫描完成回调
                    if (musicCursor != null) {
                        musicCursor.close();
                    }
                    musicCursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                            MediaStore.Audio.Media.TITLE + "=?", new String[]{musicList.get(i).getLocalname()}, null);
                    if (musicCursor != null && musicCursor.getCount() > 0) {
                        musicCursor.moveToFirst();
                        while (!musicCursor.isAfterLast()) {
                            int finalDuration = musicCursor.getInt(musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                            if (finalDuration > 0) {
                                String countTime = formatDuration(finalDuration);
                                MusicDbHelper.updateCountTime(context, musicList.get(i).getUrl(), countTime);
                                musicList.get(i).setCount_time(countTime);
                            }
                            musicCursor.moveToNext();
                        }
                    }
                    if (musicCursor != null) {
                        musicCursor.close();
                    }
                }
            }
        }
    }

    /**
     * Runs the per-row content resolver queries off the main thread. An exception is printed, and
     * the refresh message is still sent.
     */
    private class DurationLoadThread extends Thread {
        @Override
        public void run() {
            try {
                loadDurations(fileList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(123);
        }
    }

    void findViews() {
        listView = (ListView) rootView.findViewById(R.id.listview);
    }

    /**
     * 设置编辑模式
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    void initData() {
        fileList = new ArrayList<>();
        setupListView();
    }

    /**
     * setup listview
     */
    public void setupListView() {
        // Rows are loaded before the thread starts and before the adapter is made, so both see the
        // filled list.
        loadDownloadedFiles();// Load data from database.
        new DurationLoadThread().start();
        adapter = new DownloadedAdapter(context, fileList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The down_img icon on the tapped row decides what the tap does. If it is visible,
                // the row is in selection mode and its checked flag is flipped by URL; otherwise
                // the tap starts playback.
                if (view.findViewById(R.id.down_img).getVisibility() == View.VISIBLE) {
                    System.out.println("=====选择===" + adapter.dataList.size());
                    try {                        //选择或不选择
                        // A URL with no checkedMap entry counts as unchecked.
                        if (Boolean.TRUE.equals(adapter.checkedMap.get(adapter.dataList.get(position).getUrl()))) {
                            adapter.checkedMap.put(adapter.dataList.get(position).getUrl(), false);
                        } else {
                            adapter.checkedMap.put(adapter.dataList.get(position).getUrl(), true);
                        }
                    } catch (Exception ex) {
                        // If the lookup throws, the row is set to unchecked.
                        adapter.checkedMap.put(adapter.dataList.get(position).getUrl(), false);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    /**进入播放界面*/
                    MusicPlayListEntity playList = new MusicPlayListEntity();
                    playList.setFilelist(fileList);
                    Intent intent = new Intent();
                    intent.setPackage("com.drabedex.android.songsfifty");
                    intent.setAction("action.localmusic");
                    intent.putExtra("playlist", playList);
                    intent.putExtra("position", position);
                    context.sendBroadcast(intent);
                    Intent audioPlay = new Intent(context, MusicActivity.class);
                    context.startActivity(audioPlay);
                }
            }
        });
    }

    // 重新加载数据，编辑模式下保留选中状态
    public void reloadKeepingChecks() {
        // In edit mode, each reloaded row keeps its check only if checkedMap already holds true
        // for its URL, otherwise it is set false, and every row is put in edit state. Outside edit
        // mode the maps are left as they are.
        loadDownloadedFiles();// Load data from database.
        if (editMode) {
            for (int position = 0; position < adapter.getCount(); position++) {// 遍历全部选择那些选中
                String key = adapter.dataList.get(position).getUrl();
                if (!(adapter.checkedMap.containsKey(key) && adapter.checkedMap.get(key))) {
                    adapter.checkedMap.put(key, false);
                } else {
                    adapter.checkedMap.put(key, true);
                }
                adapter.editMap.put(key, true);
            }
        }
        adapter.notifyDataSetChanged();
    }

    void loadDownloadedFiles() {
        // Cleared in place, so every holder of fileList sees the new rows.
        fileList.clear();
        List<MusicFileModel> recordList = MusicDbHelper.queryOrdered(getActivity(), "  progress = 100 ", " updateTime desc ");
        for (MusicFileModel record : recordList) {
            fileList.add(record);
        }
    }

    public DownloadedAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so rootView is ready for findViews.
        context = getActivity();
        findViews();
        initData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_3, null);
        context = getActivity();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // After 100 ms, a non-zero "fragment_page_down_num" is reset to 0 and the list is
        // reloaded. Durations are then computed on the main thread, but only if the list grew; for
        // example, 5 rows before and 7 after runs the pass, while 5 and 5 does not.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                int newDownloads = AppUtils.getInt(context, "fragment_page_down_num");
                if (newDownloads != 0) {
                    AppUtils.saveInt(context, 0, "fragment_page_down_num");
                    int countBefore = fileList.size();
                    reloadKeepingChecks();
                    int countAfter = fileList.size();
                    if (countBefore < countAfter) {
                        loadDurations(fileList);
                        handler.sendEmptyMessage(123);
                    }
                }
            }
        }, 100);
    }
}
