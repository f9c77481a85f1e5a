/*
 * Lists the downloads that are not finished and keeps them in step with download events from
 * EventBus. The list holds database rows with progress below 100, oldest update first.
 * onCreateView inflates the layout and stores the activity. onActivityCreated then registers for
 * events and builds the list, so it depends on rootView already being set. A tap toggles a per-URL
 * check flag in the adapter. Download broadcasts update the matching entry in fileModels by URL
 * and edit the on-screen row's ViewHolder directly, without rebinding the whole list.
 */
package com.drabedex.android.songsfifty.music.downloadMagager;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.MusicDbHelper;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.MusicFileModelEvent;
import com.drabedex.android.songsfifty.internal.util.LogUtil;
import com.drabedex.android.songsfifty.music.download.DownServiceMP3;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MusicFragmentPageDownloading extends Fragment {

    View rootView;
    Context context;
    ListView listView;
    /**
     * Passed to the adapter when it is created. showDownProgress matches entries by URL and treats
     * an entry's index here as its ListView position.
     */
    List<MusicFileModel> fileModels;
    DownloadListAdapter adapter;

    /**
     * The range check is inclusive at both ends. Only rows in this range have a child view that
     * getViewHolder can reach.
     */
    private boolean isItemVisible(int position){
        int firstItem = listView.getFirstVisiblePosition();
        int lastItem = listView.getLastVisiblePosition();
        return (position>=firstItem && position<=lastItem);
    }

    /**
     * Turns an adapter position into a child index, e.g. position 7 with first visible 5 gives
     * child 2. The holder comes from the view's tag, so call this only after isItemVisible returns
     * true.
     */
    private DownloadListAdapter.ViewHolder getViewHolder(int position){
        int index = position-listView.getFirstVisiblePosition();
        View view = listView.getChildAt(index);
        return (DownloadListAdapter.ViewHolder) view.getTag();
    }

    /**
     * Needs rootView from onCreateView. fileModels is filled before the adapter is created, so the
     * first bind already has the rows.
     */
    void initListView() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        fileModels = new ArrayList<MusicFileModel>();
        loadFileModels();
        adapter = new DownloadListAdapter(this.context, fileModels);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // While down_img is shown, a tap toggles the row's checked
                // state; otherwise only the play branch runs, and it just logs.
                if(view.findViewById(R.id.down_img).getVisibility() == View.VISIBLE){
                    System.out.println("选择");
                    try {
                        // checkedMap is keyed by URL. A row with no entry counts as unchecked.
                        if(Boolean.TRUE.equals(adapter.checkedMap.get(adapter.dataList.get(position).getUrl()))) {
                            adapter.checkedMap.put(adapter.dataList.get(position).getUrl(), false);
                        } else {
                            adapter.checkedMap.put(adapter.dataList.get(position).getUrl(), true);
                        }
                    } catch (Exception e) {
                        adapter.checkedMap.put(adapter.dataList.get(position).getUrl(), false);
                    }

                    // Rebinds every row so the changed check state is drawn.
                    adapter.notifyDataSetChanged();
                } else {
                    System.out.println("播放");

                }
            }
        });
    }

    /**
     * Clears the list first, so a repeat call does not duplicate rows. Rows come from
     * MusicDbHelper.queryOrdered with a progress-below-100 filter and updateTime ascending order.
     */
    void loadFileModels() {
        fileModels.clear();
        List<MusicFileModel> managerlist = MusicDbHelper.queryOrdered(getActivity(), "  progress < 100 ", " updateTime asc ");
        Iterator<MusicFileModel> iterator = managerlist.iterator();
        while (iterator.hasNext()) {
            fileModels.add(iterator.next());
        }
    }

    public DownloadListAdapter getAdapter(){
        return this.adapter;
    }

    /**
     * The list is built after registering, so progress events can already arrive. A view rebuilt
     * before onDestroy finds the fragment still registered. onDestroy unregisters only when
     * registered.
     */
    @Override public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        initListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent and only returned here. onActivityCreated looks up the list
        // view in it later.
        rootView = inflater.inflate(R.layout.fragment_3, null);
        context = getActivity();


        return rootView;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Registration spans onActivityCreated to onDestroy. The isRegistered check keeps
        // unregister from running for a fragment that never registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Runs on the main thread, so it may touch views. Only tag 2 is handled, and only with a
     * non-empty message and a file model; every other tag falls through the switch. The message
     * picks the branch: ACTION_ALERT_SHOW opens a dialog, and ACTION_DOWNLOAD_BROAD_CAST updates
     * matching entries.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownProgress(MusicFileModelEvent event) {
        int tag = Integer.parseInt(event.getTag());
        switch (tag) {
            case 2:
                String msg = event.getMsg();
                if (msg!=null&&!TextUtils.isEmpty(msg)){
                    MusicFileModel managerFile = event.getFileModel();
                    if(managerFile==null){
                        return;
                    }
                    Log.w("======showDownProgress=", managerFile.getProgress() + "");
                    if (msg.equals("ACTION_ALERT_SHOW")) {
                        // Captured as final for the OK handler, which runs after this method has
                        // returned.
                        final String url = managerFile.getUrl();
                        final  AlertDialog dialog = new AlertDialog.Builder(
                                getActivity(), R.style.dialogTheme).create();
                        dialog.show();
                        // Content is set after show(), because the AlertDialog builds its own
                        // layout when first shown and would replace content set earlier.
                        dialog.getWindow().setContentView(
                                R.layout.box_pop);
                        TextView messageText = (TextView) dialog.getWindow()
                                .findViewById(R.id.txt_2);
                        messageText.setText("是否开启2G/3G/4G网络下载");
                        dialog.getWindow().findViewById(R.id.btn_ok_iv)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Turns the setting on through AppUtils.setDownOn. It then
                                        // sends a download intent, with its index in fileModels,
                                        // for each entry whose URL equals the captured one. Any
                                        // exception in the loop is dropped and the dialog is still
                                        // dismissed.
                                        AppUtils.setDownOn(getActivity());
                                        try {
                                            int size = fileModels.size();
                                            for (int i = 0; i < size; i++) {
                                                MusicFileModel songModel = fileModels.get(i);
                                                if(songModel.getUrl().equals(url)){
                                                    DownServiceMP3.sendDownloadIntent(getActivity(),i,songModel.getUrl(),songModel);
                                                }
                                            }
                                        }catch (Exception e){

                                        }
                                        dialog.dismiss();
                                    }
                                });
                        dialog.getWindow().findViewById(R.id.btn_no_iv)
                                .setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        // Dismisses only; nothing is sent.
                                        dialog.dismiss();
                                    }
                                });
                    } else if (msg.equals("ACTION_DOWNLOAD_BROAD_CAST")) {
                        // Scans every entry instead of stopping at the first match. Each iteration
                        // has its own try, so an exception on one entry skips only that entry.
                        int size = fileModels.size();
                        for (int i = 0; i < size; i++) {
                            try {
                                MusicFileModel musicFileModel = fileModels.get(i);
                                if (managerFile.getUrl().equals(musicFileModel.getUrl())) {
                                    int status = managerFile.getStatus();
                                    // Only statuses 1, 3, 4, 5 and 6 change the entry; any other
                                    // value leaves it as it was.
                                    switch (status) {
                                        case 1:
                                            musicFileModel.setStatus(1);
                                            break;
                                        case 3://下载中
                                            musicFileModel.setStatus(3);
                                            LogUtil.debug("==========" + managerFile.getProgress());
                                            // Progress and per-size are stored on the entry, so a
                                            // later rebind shows them. A visible row is patched
                                            // directly with the progress and a percent sign, e.g.
                                            // 42 shows 42%.
                                            musicFileModel.setProgress(managerFile.getProgress());
                                            musicFileModel.setDownloadPerSize(managerFile.getDownloadPerSize());

                                            if (isItemVisible(i)) {
                                                DownloadListAdapter.ViewHolder holder = getViewHolder(i);
                                                holder.statusText.setVisibility(View.GONE);
                                                holder.statusText.setVisibility(View.VISIBLE);
                                                holder.statusText.setText(musicFileModel.getProgress() + "%");
                                                LogUtil.debug("=========21=" + managerFile.getProgress());
                                            }
                                            break;
                                        case 5://下载错误
                                            // Clears the per-size and sets progress to 0, then
                                            // calls AgeDao.resetDownload with the URL. A visible
                                            // row hides its loading view and shows a fixed status
                                            // text.
                                            musicFileModel.setStatus(5);
                                            musicFileModel.setDownloadPerSize("");
                                            if (isItemVisible(i)) {
                                                DownloadListAdapter.ViewHolder holder = getViewHolder(i);
                                                holder.loadingView.setVisibility(View.GONE);
                                                holder.statusText.setVisibility(View.VISIBLE);
                                                holder.statusText.setText("错误");
                                            }
                                            musicFileModel.setProgress(0);
                                            AgeDao.resetDownload(context,musicFileModel.getUrl());
                                            break;
                                        case 6://已下载
                                            musicFileModel.setStatus(6);
                                            // Progress and per-size are copied before the row text
                                            // and the adapter calls.
                                            musicFileModel.setProgress(managerFile.getProgress());
                                            musicFileModel.setDownloadPerSize(managerFile.getDownloadPerSize());

                                            if (isItemVisible(i)) {
                                                DownloadListAdapter.ViewHolder holder = getViewHolder(i);
                                                holder.loadingView.setVisibility(View.GONE);
                                                holder.statusText.setVisibility(View.VISIBLE);
                                                holder.statusText.setText("已下载");
                                            }
                                            // The finished entry leaves the list whether or not its
                                            // row is on screen.
                                            adapter.markFinished(musicFileModel.getUrl());
                                            adapter.removeFinished(musicFileModel.getUrl());
                                            // After the adapter calls, the status ends as 4, the
                                            // same value case 4 stores.
                                            musicFileModel.setStatus(4);
                                            break;
                                        case 4:
                                            musicFileModel.setStatus(4);
                                            break;
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
                break;
        }

    }
}
