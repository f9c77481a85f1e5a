package com.drabedex.android.songsfifty.mp4allsongs.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.DBHelper;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.PlayListEntity;
import com.drabedex.android.songsfifty.domain.SongEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MP4SongsActivityTest {

    @Test
    public void tappingAnAgePlaysItsSongs() {
        Context context = RuntimeEnvironment.getApplication();
        List<SongEntity> songs = new ArrayList<SongEntity>();
        for (int catid = 1; catid <= 2; catid++) {
            ContentValues age = new ContentValues();
            age.put("catid", catid);
            age.put("catname", "age" + catid);
            age.put("states", 0);
            DBHelper.open(context, null).insert("age", null, age);
            for (int i = 0; i < 2; i++) {
                SongEntity s = new SongEntity();
                s.setConid(catid * 10 + i);
                s.setCatid(catid);
                s.setTitle("t" + s.getConid());
                s.setPlayurl("http://h/" + s.getConid() + ".mp4");
                songs.add(s);
            }
        }
        AgeDao.insertAll(context, songs);
        MP4SongsActivity activity = Robolectric.buildActivity(MP4SongsActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycle_view);
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 1000);

        grid.getChildAt(1).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        PlayListEntity playList = (PlayListEntity) played.getSerializableExtra("playlist");
        assertEquals(2, playList.getFilelist().size());
        assertEquals("t20", playList.getFilelist().get(0).getName());
        assertEquals(0, played.getIntExtra("pos", -1));
    }
}
