/*
 * Lists finished downloads from the database and adds newly finished ones at the top as EventBus
 * events arrive. Registration happens in onActivityCreated and is undone in onDestroy. A tap
 * toggles a URL-keyed check state when the row's check image is visible, and otherwise plays
 * fileModels from the tapped position. setAllChecked writes one flag per row into the adapter's
 * checkStates map. That map is separate from the checkedStates map that taps toggle.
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
import com.drabedex.android.songsEnglish.proguard.SongListAdapter;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MyDownActivity's second tab: the finished downloads (states 0, progress 100), newest first; a
 * download that finishes meanwhile goes to the top. A tap plays the list from that row, or in
 * edit mode checks or unchecks it.
 */
public class FragmentPageDownloaded extends Fragment {

    View rootView;
    Context context;
    ListView listView;
    List<FileModel> fileModels = new ArrayList<FileModel>();
    SongListAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_3, null);
        context = getActivity();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventBus.getDefault().register(this);
        initListView();
    }

    void initListView() {
        listView = (ListView) rootView.findViewById(R.id.listview);
        fileModels.clear();
        fileModels.addAll(AgeDao.queryFileModels(context, "states = 0 and progress = 100"));
        // Reversing puts the rows the query returns last at the top, the same order that inserting
        // at index 0 in addDownloaded keeps.
        Collections.reverse(fileModels);
        adapter = new SongListAdapter(context, fileModels);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The check mark shows only in edit mode.
                if (view.findViewById(R.id.down_img).getVisibility() == View.VISIBLE) {
                    String url = adapter.items.get(position).getUrl();
                    // A missing entry counts as unchecked, so the first tap on a row checks it.
                    // Rows sharing a URL share one state.
                    adapter.checkedStates.put(url, !Boolean.TRUE.equals(adapter.checkedStates.get(url)));
                    adapter.notifyDataSetChanged();
                } else {
                    // Passes fileModels itself, so rows added by addDownloaded after the list was
                    // built are part of what plays.
                    AppUtils.playFileList(fileModels, context, position);
                }
            }
        });
    }

    public SongListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Shows or hides every row's check mark.
     */
    public void setAllChecked(boolean flag) {
        for (FileModel model : adapter.items) {
            // Keys are URLs, so rows sharing a URL get the same flag. The refresh below runs even
            // when the list is empty.
            adapter.checkStates.put(model.getUrl(), flag);
        }
        adapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addDownloaded(FileModelEvent event) {
        FileModel model = event.getFileModel();
        // Only download broadcasts tagged "2" whose model has status 6 pass. A model for which
        // AppUtils.containsModel returns true is skipped, for example the same finish event
        // arriving twice.
        if (!"2".equals(event.getTag()) || !"ACTION_DOWNLOAD_BROAD_CAST".equals(event.getMsg())
                || model == null || model.getStatus() != 6 || AppUtils.containsModel(fileModels, model)) {
            return;
        }
        // Index 0 keeps the latest finished download at the top.
        fileModels.add(0, model);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
