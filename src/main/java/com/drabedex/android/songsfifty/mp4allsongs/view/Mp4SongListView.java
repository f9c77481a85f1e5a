package com.drabedex.android.songsfifty.mp4allsongs.view;

import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;

import java.util.List;

/**
 * The video categories screen as Mp4SongLoader sees it: the age categories, then the songs of
 * the one picked.
 */
public interface Mp4SongListView {

    void onSongsLoaded(List<FileModel> songs);

    void onAgeEntitiesLoaded(List<AgeEntity> ages);
}
