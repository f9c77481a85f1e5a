/*
 * Lists stored downloads that are not yet complete and keeps them current from EventBus events.
 * onActivityCreated registers with the bus, then fills fileModels from the database query and
 * hands that list to the adapter. showDownProgress copies status, progress and per-size values
 * into rows with the same URL, drops rows that reach status 6, and refreshes the adapter.
 * fileModels is edited in place, never replaced. onDestroy undoes the registration.
 */
package com.drabedex.android.songsfifty.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.DownloadingListAdapter;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * MyDownActivity's first tab: the unfinished downloads (states 0, progress below 100), kept
 * current by the download events (tag "2"); a finished one leaves the list. In edit mode a tap
 * checks or unchecks the row.
 */
public class FragmentPageDownload extends Fragment {

    View rootView;
    Context context;
    ListView listView;
    List<FileModel> fileModels = new ArrayList<FileModel>();
    DownloadingListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_3, null);
        context = getActivity();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration comes before the list is filled; events arrive on the main thread, as
        // initListView runs.
        EventBus.getDefault().register(this);
        initListView();
    }

    void initListView() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        // Cleared first so that building the list again does not duplicate rows.
        fileModels.clear();
        fileModels.addAll(AgeDao.queryFileModels(context, "states = 0 and progress < 100"));
        adapter = new DownloadingListAdapter(context, fileModels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The check mark shows only in edit mode.
                if (view.findViewById(R.id.down_img).getVisibility() == View.VISIBLE) {
                    String url = adapter.items.get(position).getUrl();
                    // Check states are keyed by URL, so rows sharing a URL share one state. A
                    // missing entry counts as unchecked, so the first tap checks the row.
                    adapter.checkedStates.put(url, !Boolean.TRUE.equals(adapter.checkedStates.get(url)));
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    public DownloadingListAdapter getAdapter() {
        return adapter;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownProgress(FileModelEvent event) {
        if (!"2".equals(event.getTag()) || !"ACTION_DOWNLOAD_BROAD_CAST".equals(event.getMsg())
                || event.getFileModel() == null) {
            return;
        }
        FileModel changed = event.getFileModel();
        // The loop walks backwards so removing index i does not shift the rows still to be
        // visited.
        for (int i = fileModels.size() - 1; i >= 0; i--) {
            FileModel model = fileModels.get(i);
            // String.valueOf turns a null URL into "null", so the comparison does not throw. Every
            // row with that URL is updated, not only the first.
            if (String.valueOf(changed.getUrl()).equals(model.getUrl())) {
                model.setStatus(changed.getStatus());
                model.setProgress(changed.getProgress());
                model.setDownloadPerSize(changed.getDownloadPerSize());
                // Status 6 is the same value FragmentPageDownloaded's addDownloaded requires to
                // add the row to the finished list.
                if (changed.getStatus() == 6) {
                    fileModels.remove(i);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Guarded because onDestroy can run even when onActivityCreated never registered this
        // fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
