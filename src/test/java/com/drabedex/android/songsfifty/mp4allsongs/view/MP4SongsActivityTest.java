/*
 * Checks that the MP4 screen's grid lays out one tile per age group, and that tapping a tile
 * starts playback of that group's playlist from its first song.
 */
package com.drabedex.android.songsfifty.mp4allsongs.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongData;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.PlayListEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MP4SongsActivityTest {

    @Test
    public void theGridShowsTheAgesAndATapPlaysThatAge() throws Exception {
        SongData.load();
        MP4SongsActivity activity = Robolectric.buildActivity(MP4SongsActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycle_view);
        // The grid is measured and laid out by hand at 1000×2000 so that all four tiles exist as
        // children and can be read and clicked.
        grid.measure(0, 0);
        grid.layout(0, 0, 1000, 2000);
        assertEquals(4, grid.getChildCount());
        assertEquals("3-4岁", ((TextView) grid.getChildAt(3).findViewById(R.id.news_title)).getText().toString());

        // Tile 1 must give a four-song playlist whose first entry has the expected name, started
        // at pos 0.
        grid.getChildAt(1).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        List<FileModel> files = ((PlayListEntity) played.getSerializableExtra("playlist")).getFilelist();
        assertEquals(4, files.size());
        assertEquals("找朋友", files.get(0).getName());
        assertEquals(0, played.getIntExtra("pos", -1));
    }
}
