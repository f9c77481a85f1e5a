/*
 * Robolectric test of SongRecordUtils.update against the database behind AgeDao. A song is stored
 * first, then updates keyed by its play URL build FileModel records that take the song's title,
 * category name, id and picture. Each value of the last argument keeps its own record, and
 * repeated updates of one kind overwrite that record's progress instead of adding rows.
 */
package com.drabedex.android.songsfifty.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.SongEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SongRecordUtilsTest {

    @Test
    public void recordsAreMadeFromTheSongAndUpdatedPerKind() {
        Context context = RuntimeEnvironment.getApplication();
        SongEntity song = new SongEntity();
        song.setConid(12);
        song.setCatid(5);
        song.setCatName("两岁");
        song.setTitle("Bee");
        song.setPic_s("http://h/12.png");
        song.setPlayurl("http://h/12.mp4");
        // The song must already be stored, because update finds it by play URL to fill the
        // record's fields.
        AgeDao.insertAll(context, Collections.singletonList(song));

        // The last argument selects the record kind, which the queries below read as the states
        // column; this kind-1 record stays at progress 0.
        SongRecordUtils.update(context, "http://h/12.mp4", 0, 1);
        // Two kind-0 updates, 40 then 100: only one states=0 row is left afterwards, holding 100,
        // so the second replaced the first.
        SongRecordUtils.update(context, "http://h/12.mp4", 40, 0);
        SongRecordUtils.update(context, "http://h/12.mp4", 100, 0);
        // No song has this URL, so the single states=0 row shows that no record was made for it.
        SongRecordUtils.update(context, "http://h/unknown.mp4", 100, 0);

        List<FileModel> downloads = AgeDao.queryFileModels(context, " states = 0 ");
        assertEquals(1, downloads.size());
        FileModel m = downloads.get(0);
        assertEquals(100, m.getProgress());
        assertEquals("Bee", m.getName());
        assertEquals("两岁", m.getCatName());
        assertEquals(12, m.getConid());
        assertEquals("http://h/12.png", m.getImg());
        // The kind-1 record keeps the 0 it was given and is not touched by the kind-0 updates.
        assertEquals(0, AgeDao.queryFileModels(context, " states = 1 ").get(0).getProgress());
        assertTrue(AgeDao.exists(context, "http://h/12.mp4"));
    }
}
