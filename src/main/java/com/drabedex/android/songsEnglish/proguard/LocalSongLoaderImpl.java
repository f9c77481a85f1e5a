/*
 * Reads the download records with states 0 and progress 100, reverses their order and passes them
 * to the view before load returns.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;

import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.localsongs.view.SongListView;

import java.util.Collections;
import java.util.List;

/**
 * The finished downloads (states 0, progress 100), newest first, handed to the view before load
 * returns.
 */
public class LocalSongLoaderImpl implements LocalSongLoader {

    private final SongListView view;

    public LocalSongLoaderImpl(SongListView view) {
        this.view = view;
    }

    @Override
    public void load(Context context) {
        List<FileModel> songs = AgeDao.queryFileModels(context, "states = 0 and progress = 100");
        // Reverses the returned list in place, so the last record the query returns is shown
        // first.
        Collections.reverse(songs);
        view.onSongsLoaded(songs);
    }
}
