package com.drabedex.android.songsfifty.music.playmusic;

import android.content.Context;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.MusicDbHelper;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.response.MusicSingCatContentsBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The songs of one music category, read from the stored catalogue. The category "本地儿歌" is
 * the downloaded songs, newest first. A song that has a download record takes its progress,
 * local name and play length.
 */
public class SongListLoader {

    private final Context context;
    private final List<MusicFileModel> songs = new ArrayList<MusicFileModel>();

    public SongListLoader(Context context) {
        this.context = context;
    }

    /** Loads the category's songs into the list that getSongs returns, refilling it in place. */
    public void load(String catId) {
        songs.clear();
        if ("本地儿歌".equals(catId)) {
            songs.addAll(MusicDbHelper.queryOrdered(context, "progress = 100", "updateTime desc"));
            return;
        }
        Map<String, MusicFileModel> records = new HashMap<String, MusicFileModel>();
        for (MusicFileModel record : MusicDbHelper.queryByWhere(context, "")) {
            records.put(record.getUrl(), record);
        }
        for (MusicSingCatContentsBean content : AgeDao.queryCatContents(context, "")) {
            if (!catId.equals(content.getCatid())) {
                continue;
            }
            MusicFileModel song = new MusicFileModel();
            song.setUrl(content.getPlayurl());
            song.setName(content.getTitle());
            song.setSid(content.getSid());
            song.setConid(Integer.parseInt(content.getConid()));
            song.setDownloadPerSize("");
            MusicFileModel record = records.get(content.getPlayurl());
            if (record != null) {
                song.setProgress(record.getProgress());
                song.setLocalname(record.getLocalname());
                song.setCount_time(record.getCount_time());
                song.setDownloadPerSize(record.getDownloadPerSize());
            }
            songs.add(song);
        }
    }

    public List<MusicFileModel> getSongs() {
        return songs;
    }
}
