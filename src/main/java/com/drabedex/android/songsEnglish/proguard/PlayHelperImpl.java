/*
 * Reads songs, categories and download records from AgeDao and pushes them to a HomeView: the home
 * list, the banner slides with their picture URLs, or one category's songs played from a chosen
 * song. Songs become FileModels through toFileModels, which fills in progress by matching each
 * song's playurl to a download record's URL. A banner of type 3 starts SongSingleListActivity for
 * the matching category instead. All work happens synchronously on the calling thread.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.content.Intent;

import com.drabedex.android.songsfifty.SongSingleListActivity;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.homepage.view.HomeView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * PlayHelper over AgeDao. Every call reads the database at once and reports to the view before
 * it returns.
 */
public class PlayHelperImpl implements PlayHelper {

    /**
     * The screen that receives every result; it is held for the helper's whole lifetime.
     */
    private final HomeView view;

    public PlayHelperImpl(HomeView view) {
        this.view = view;
    }

    @Override
    public void loadHomeData(Context context) {
        // The view gets the same songs twice, once as player files and once as raw entities, in
        // matching order.
        List<SongEntity> songs = AgeDao.querySongs(context, "states = 3");
        view.updateHomeData(toFileModels(context, songs), songs);
    }

    @Override
    public void loadBannerData(Context context) {
        List<SongEntity> slides = AgeDao.querySongs(context, "states = 2 and catid = 250");
        // pictures[i] is the small picture of slides[i], so the two lists stay index-aligned.
        List<String> pictures = new ArrayList<String>();
        for (SongEntity slide : slides) {
            pictures.add(slide.getPic_s());
        }
        view.updateBannerData(slides, pictures);
    }

    @Override
    public void play(Context context, String playurl, int type) {
        if (type == 4) {
            List<SongEntity> songs = AgeDao.querySongs(context, "states = 0");
            SongEntity song = null;
            // A song matches when its conid as text equals playurl, e.g. conid 42 matches "42";
            // the first match wins, and with no match nothing plays.
            for (SongEntity s : songs) {
                if (String.valueOf(s.getConid()).equals(playurl)) {
                    song = s;
                    break;
                }
            }
            if (song == null) {
                return;
            }
            // The category list keeps the order of the states 0 query, and since song came from
            // that same list and shares its own catid, indexOf never returns -1.
            List<SongEntity> category = new ArrayList<SongEntity>();
            for (SongEntity s : songs) {
                if (s.getCatid() == song.getCatid()) {
                    category.add(s);
                }
            }
            view.playFileAt(toFileModels(context, category), category.indexOf(song));
        } else if (type == 3) {
            // Only the first category whose catid as text equals playurl opens; other types and
            // unmatched ids do nothing.
            for (AgeEntity age : AgeDao.queryAgeEntities(context, "states = 0")) {
                if (String.valueOf(age.getCatid()).equals(playurl)) {
                    Intent intent = new Intent(context, SongSingleListActivity.class);
                    intent.putExtra("title", age.getCatname());
                    intent.putExtra("img", age.getCatpic());
                    intent.putExtra("catid", age.getCatid());
                    context.startActivity(intent);
                    return;
                }
            }
        }
    }

    /**
     * One file per song, in the same order; the progress is that of the song's download record
     * (states 0), 0 when there is none. Every file starts with status 7, before any download
     * event.
     */
    static List<FileModel> toFileModels(Context context, List<SongEntity> songs) {
        // The first record per URL wins; later records with the same URL are ignored.
        Map<String, Integer> progress = new HashMap<String, Integer>();
        for (FileModel record : AgeDao.queryFileModels(context, "states = 0")) {
            if (!progress.containsKey(record.getUrl())) {
                progress.put(record.getUrl(), record.getProgress());
            }
        }
        List<FileModel> files = new ArrayList<FileModel>();
        for (SongEntity song : songs) {
            FileModel file = new FileModel();
            file.setFileid(song.getConid());
            file.setCatid(song.getCatid());
            file.setCatName(song.getCatName());
            file.setConid(song.getConid());
            file.setImg(song.getPic_s());
            file.setIsPaused(0);
            file.setName(song.getTitle());
            // A song whose playurl has no download record gets progress 0.
            Integer p = progress.get(song.getPlayurl());
            file.setProgress(p == null ? 0 : p);
            // Each file's update time is the current time in milliseconds, as text.
            file.setUpdateTime(String.valueOf(System.currentTimeMillis()));
            file.setUrl(song.getPlayurl());
            file.setDownloadPerSize("");
            file.setStatus(7);
            files.add(file);
        }
        return files;
    }
}
