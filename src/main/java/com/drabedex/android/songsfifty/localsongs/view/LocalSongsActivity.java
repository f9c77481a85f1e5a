/*
 * Lists locally stored songs and keeps that list in step with download and delete events from
 * EventBus. onCreate sets the context, registers for events, then runs initData, initListeners and
 * initViews. initData finds the views and builds the loader. initListeners sets the title and
 * calls initTitleBar, which clears the shared songs list, asks the loader to fill it and binds the
 * adapter to that same list. The loader answers through onSongsLoaded, and later events add
 * finished downloads to the top or remove deleted songs. The event registration is removed in
 * onDestroy.
 */
package com.drabedex.android.songsfifty.localsongs.view;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.drabedex.android.songsEnglish.proguard.LocalSongLoader;
import com.drabedex.android.songsEnglish.proguard.LocalSongLoaderImpl;
import com.drabedex.android.songsEnglish.proguard.LocalSongsAdapter;
import com.drabedex.android.songsfifty.MostBaseActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LocalSongsActivity extends MostBaseActivity implements SongListView {
    private Context context;
    private LinearLayout emptyLayout;
    private ListView listView;
    private TitleBar titleBar;
    private LocalSongLoader presenter;
    /**
     * The adapter and the click handler both read this one list, so it is changed in place and
     * never reassigned.
     */
    List<FileModel> songs = new ArrayList<>();
    LocalSongsAdapter adapter;


    @Override
    public int getLayoutId() {
        return R.layout.activity_local_songs;
    }

    @Override
    public void onSongsLoaded(List<FileModel> songsLoaded) {
        // Appends rather than replaces, relying on loadSongs having cleared the list first. The
        // empty view shows only when the list is still empty afterwards.
        songs.addAll(songsLoaded);
        emptyLayout.setVisibility(songs.size() == 0 ? View.VISIBLE : View.GONE);
    }
    /**
     * Runs on the main thread, so list and view changes happen on the UI thread. Only events whose
     * tag parses to 2 are handled. A tag that is not numeric makes parseInt throw
     * NumberFormatException.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void addSongData(FileModelEvent event) {
        if (Integer.parseInt(event.getTag()) != 2) {
            return;
        }
        String type = event.getMsg();
        if(type!=null&&!TextUtils.isEmpty(type)){
            FileModel model = event.getFileModel();
            if (model==null)return;
            // A finished download is inserted only if no listed song has the same URL and its
            // progress is 100. For example, an event with progress 60 is ignored, while one with
            // progress 100 and a new URL goes to index 0.
            boolean listed = false;
            for (FileModel song : songs) {
                if (model.getUrl().equals(song.getUrl())) {
                    listed = true;
                }
            }
            if (listed == false) {
                if (type.equals("ACTION_DOWNLOAD_BROAD_CAST")&& model.getProgress() == 100) {
                    songs.add(0, model);
                    adapter.notifyDataSetChanged();
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            // Iterates over a copy so that removing from songs during the loop does not throw
            // ConcurrentModificationException. Every entry with a matching URL is removed,
            // including duplicates.
            if (type.equals("DELETE_SONG")) {
                List<FileModel> temp = new ArrayList<>();
                temp.addAll(songs);
                if (temp.size() > 0) {
                    for (FileModel mFile : temp) {
                        if (model.getUrl().equals(mFile.getUrl())) {
                            songs.remove(mFile);
                        }
                    }
                }
                if (songs.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                }

                adapter.notifyDataSetChanged();

                temp.clear();
            }
        }

    }

    @Override
    protected void initData() {
        listView = (ListView) findViewById(R.id.listview);
        emptyLayout = (LinearLayout) findViewById(R.id.no_txt_lin);
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        presenter = new LocalSongLoaderImpl(this);
    }

    @Override
    protected void initListeners() {
        titleBar.setTextViewTitle(getString(R.string.local_songs));
        titleBar.setRightImageViewShowOrHide(false);
        initTitleBar();
    }

    @Override
    protected void initViews() {

    }

    public void initTitleBar() {
        loadSongs();
        adapter = new LocalSongsAdapter(this,songs,R.layout.item_down_finish);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Plays the whole list, starting at the tapped row.
                AppUtils.playFileList(songs,LocalSongsActivity.this,position);

            }
        });

    }

    void loadSongs() {

        songs.clear();
        // Uses the context field, which onCreate sets before initListeners reaches this call.
        presenter.load(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before initListeners, which passes it to the loader through loadSongs.
        this.context = LocalSongsActivity.this;
        EventBus.getDefault().register(this);
        initData();
        initListeners();
        initViews();

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The isRegistered guard means unregister is called only for a subscriber that is actually
        // registered.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
