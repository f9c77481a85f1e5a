/*
 * Checks that SongListLoader, given a category id, lists that category's rows of the musicSinglist
 * table with any saved download progress merged in. It also checks that the local category key
 * lists the one finished download. The test seeds three rows through DBHelper and one download at
 * 100 through AgeDao, then calls load twice on the same loader and reads getSongs after each call.
 */
package com.drabedex.android.songsfifty.music.playmusic;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.DBHelper;
import com.drabedex.android.songsfifty.domain.MusicFileModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongListLoaderTest {

    Context context = RuntimeEnvironment.getApplication();

    /**
     * Inserts one row whose conid and sid both equal sid, titled "t" plus sid, with a play URL
     * built from sid; song 3's URL here matches the one given to the saved download.
     */
    void content(String sid, String catid) {
        ContentValues v = new ContentValues();
        v.put("conid", sid);
        v.put("sid", sid);
        v.put("catid", catid);
        v.put("title", "t" + sid);
        v.put("playurl", "http://h/" + sid + ".mp3");
        DBHelper.open(context, null).insert("musicSinglist", null, v);
    }

    @Test
    public void categoryHoldsItsSongsWithTheirDownloadsAndLocalIsTheFinishedOnes() {
        // Category 11 gets songs 1 and 3, while song 2 in category 12 must be left out of
        // load("11").
        content("1", "11");
        content("2", "12");
        content("3", "11");
        MusicFileModel done = new MusicFileModel();
        done.setUrl("http://h/3.mp3");
        done.setSid("3");
        done.setProgress(100);
        AgeDao.saveSong(context, done);
        SongListLoader loader = new SongListLoader(context);

        loader.load("11");
        List<MusicFileModel> songs = loader.getSongs();
        assertEquals(2, songs.size());
        assertEquals("t1", songs.get(0).getName());
        // Song 1 has no download record and reads progress 0; song 3 reads the 100 saved above.
        assertEquals(0, songs.get(0).getProgress());
        assertEquals(100, songs.get(1).getProgress());

        // The loader is reused, so this also shows that a second load replaces the list rather
        // than adding to it: otherwise the size would be 3, not 1.
        loader.load("本地儿歌");
        assertEquals(1, loader.getSongs().size());
        assertEquals("3", loader.getSongs().get(0).getSid());
    }
}
