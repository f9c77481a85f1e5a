/*
 * Robolectric tests of PlayHelperImpl through a HomeView stub that records what it is told.
 * loadHomeData should hand over the home list, and play should either pass a song list with a
 * start index or start SongSingleListActivity. Songs and download records are written with AgeDao
 * before each call, so every result can be traced back to those rows.
 */
package com.drabedex.android.songsEnglish.proguard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;

import com.drabedex.android.songsfifty.SongSingleListActivity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.homepage.view.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayHelperImplTest {

    Activity activity = Robolectric.setupActivity(Activity.class);
    List<FileModel> played;
    int playedAt = -1;
    List<FileModel> homeFiles;

    /**
     * Only the callbacks these tests look at keep their arguments; banner data is ignored.
     */
    HomeView view = new HomeView() {
        public void playFileAt(List<FileModel> fileModels, int position) {
            played = fileModels;
            playedAt = position;
        }

        public void updateHomeData(List<FileModel> fileModels, List<SongEntity> songEntities) {
            homeFiles = fileModels;
        }

        public void updateBannerData(List<SongEntity> songEntities, List<String> bannerUrls) {
        }
    };

    static SongEntity song(int conid, int catid, String title, int states) {
        SongEntity s = new SongEntity();
        s.setConid(conid);
        s.setCatid(catid);
        s.setTitle(title);
        s.setPlayurl("http://h/" + conid + ".mp4");
        s.setStates(states);
        return s;
    }

    @Test
    public void homeListIsTheStates3SongsWithTheirDownloadProgress() {
        // Only conid 1 and 3 have states 3, so the home list has two entries and conid 2 is left
        // out.
        AgeDao.insertAll(activity, Arrays.asList(song(1, 5, "a", 3), song(2, 5, "b", 0),
                song(3, 6, "c", 3)));
        FileModel record = new FileModel();
        record.setUrl("http://h/3.mp4");
        record.setProgress(40);
        // The record matches song 3 by its play url and gives it progress 40; song 1 has no record
        // and shows 0.
        AgeDao.insert(activity, record);

        new PlayHelperImpl(view).loadHomeData(activity);

        assertEquals(2, homeFiles.size());
        assertEquals("a", homeFiles.get(0).getName());
        assertEquals(0, homeFiles.get(0).getProgress());
        assertEquals(40, homeFiles.get(1).getProgress());
    }

    @Test
    public void bannerPlaysTheSongsCategoryFromItOrOpensTheCategory() {
        AgeDao.insertAll(activity, Arrays.asList(song(1, 5, "a", 0), song(2, 6, "b", 0),
                song(3, 5, "c", 0)));
        ContentValues age = new ContentValues();
        age.put("catid", 6);
        age.put("catname", "两岁");
        age.put("states", 0);
        DBHelper.open(activity, null).insert("age", null, age);
        PlayHelperImpl helper = new PlayHelperImpl(view);

        // The view gets the two catid-5 songs, a then c, with index 1, the place of song c, whose
        // conid is 3.
        helper.play(activity, "3", 4);
        assertEquals(2, played.size());
        assertEquals("a", played.get(0).getName());
        assertEquals(1, playedAt);

        // The age row with catid 6 supplies the catid extra and, from its catname, the title extra
        // of the category screen.
        helper.play(activity, "6", 3);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(SongSingleListActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(6, opened.getIntExtra("catid", 0));
        assertEquals("两岁", opened.getStringExtra("title"));
    }
}
