package com.drabedex.android.songsfifty.homepage.view;

import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;

import java.util.List;

/**
 * The home screen as PlayHelper sees it: it is handed the home list, the banner data and the
 * list to play.
 */
public interface HomeView {

    /** Plays the list from the given position. */
    void playFileAt(List<FileModel> fileModels, int position);

    /** The home songs, as files to play and as the stored song rows, in the same order. */
    void updateHomeData(List<FileModel> fileModels, List<SongEntity> songEntities);

    /** The banner's songs and their pictures, in the same order. */
    void updateBannerData(List<SongEntity> songEntities, List<String> bannerUrls);
}
