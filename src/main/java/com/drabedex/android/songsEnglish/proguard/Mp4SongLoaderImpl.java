/*
 * Loads the active age categories into the view and keeps them, so that play can map a tapped
 * position to a catid. play then sends the view every active song with that catid, converted to
 * FileModels.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.mp4allsongs.view.Mp4SongListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Mp4SongLoader over AgeDao; each call reports to the view before it returns.
 */
public class Mp4SongLoaderImpl implements Mp4SongLoader {

    private final Mp4SongListView view;
    /**
     * The list is empty until load runs, so play needs load first, and any position given to play
     * must index this list.
     */
    private List<AgeEntity> ages = new ArrayList<AgeEntity>();

    public Mp4SongLoaderImpl(Mp4SongListView view) {
        this.view = view;
    }

    @Override
    public void load(Context context) {
        ages = AgeDao.queryAgeEntities(context, "states = 0");
        view.onAgeEntitiesLoaded(ages);
    }

    @Override
    public void play(Context context, int position) {
        List<SongEntity> songs = new ArrayList<SongEntity>();
        int catid = ages.get(position).getCatid();
        // Every active song is fetched, then filtered here by catid, keeping the order the query
        // returned.
        for (SongEntity song : AgeDao.querySongs(context, "states = 0")) {
            if (song.getCatid() == catid) {
                songs.add(song);
            }
        }
        view.onSongsLoaded(PlayHelperImpl.toFileModels(context, songs));
    }
}
