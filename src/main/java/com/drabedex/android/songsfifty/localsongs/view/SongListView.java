package com.drabedex.android.songsfifty.localsongs.view;

import com.drabedex.android.songsfifty.domain.FileModel;

import java.util.List;

/**
 * A screen that LocalSongLoader hands the downloaded songs to.
 */
public interface SongListView {

    void onSongsLoaded(List<FileModel> songs);
}
