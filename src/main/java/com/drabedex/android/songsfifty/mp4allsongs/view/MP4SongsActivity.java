/*
 * Shows a grid of AgeEntity items and plays the loaded songs when an item is tapped. onCreate sets
 * the context, then initData finds the views and creates the loader. initListeners sets the title,
 * calls presenter.load and then initTitleBar, which builds the adapter over ageEntities. The
 * loader answers through onSongsLoaded and onAgeEntitiesLoaded, which refill songs and ageEntities
 * in place, so the adapter and the click handler keep the same list objects.
 */
package com.drabedex.android.songsfifty.mp4allsongs.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.drabedex.android.songsEnglish.proguard.BaseRecyclerAdapter;
import com.drabedex.android.songsEnglish.proguard.Mp4SongLoader;
import com.drabedex.android.songsEnglish.proguard.Mp4SongLoaderImpl;
import com.drabedex.android.songsEnglish.proguard.Mp4SongsAdapter;
import com.drabedex.android.songsfifty.MostBaseActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.view.TitleBar;

import java.util.ArrayList;
import java.util.List;

public class MP4SongsActivity extends MostBaseActivity implements Mp4SongListView {
    Mp4SongsAdapter adapter;
    RecyclerView  recyclerView;
    private Context context;
    private Mp4SongLoader presenter;
    private TitleBar titleBar;
    List<FileModel> songs = new ArrayList<>();
    List<AgeEntity>ageEntities=new ArrayList<>();

    @Override
    public int getLayoutId() {
        return R.layout.activity_songs_mp4;
    }

    @Override
    public void onSongsLoaded(List<FileModel> songsLoaded) {
        // Clear-then-add keeps the list object itself, which the click handler reads.
        songs.clear();
        if (songsLoaded.size()>0) {
            songs.addAll(songsLoaded);
        }
    }

    @Override
    protected void initData() {
        recyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        titleBar = (TitleBar) findViewById(R.id.titlebar);
        presenter = new Mp4SongLoaderImpl(this);
    }

    @Override
    public void onAgeEntitiesLoaded(List<AgeEntity> songtypes) {
        // Filled in place because the adapter was given this exact list.
        ageEntities.clear();
        if (songtypes.size()>0) {
            ageEntities.addAll(songtypes);
        }
    }


    @Override
    protected void initListeners() {
        titleBar.setRightImageViewShowOrHide(false);
        titleBar.setTextViewTitle(getString(R.string.all_songs));
        // Load runs before initTitleBar. The two-column grid layout manager is set there only if
        // ageEntities already holds items, which depends on the loader having delivered them by
        // then.
        presenter.load(context);
        initTitleBar();
    }

    @Override
    protected void initViews() {

    }

    public void initTitleBar() {
        if(ageEntities.size()>0) {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        }
        adapter = new Mp4SongsAdapter(context,ageEntities,R.layout.item_mp4_single);
        recyclerView.setAdapter(adapter);
        // Tells RecyclerView that changes to item content do not change its own size.
        recyclerView.setHasFixedSize(true);
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<AgeEntity>() {
            @Override
            public void onItemClick(View convertView, int viewType,int position,AgeEntity entity) {
                // The tapped position goes to the loader. If songs is non-empty, the whole songs
                // list then plays from index 0, whatever item was tapped.
                presenter.play(context,position);
                if(songs.size()>0) {
                    AppUtils.playFileList(songs, context, 0);
                }
            }
        });
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = MP4SongsActivity.this;
        initData();
        initListeners();
        initViews();

    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
    }
}
