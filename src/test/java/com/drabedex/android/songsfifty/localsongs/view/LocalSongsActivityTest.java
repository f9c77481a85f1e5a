/*
 * Checks that the downloads screen lists what SongData has marked downloaded and keeps that list
 * live. Further downloads are inserted while the screen is open, and delete events posted on the
 * default EventBus remove rows. A row tap must hand the whole list, with the tapped index, to
 * VideoViewPlayer. The empty panel must swap in once the last row is gone.
 */
package com.drabedex.android.songsfifty.localsongs.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongData;
import com.drabedex.android.songsfifty.VideoViewPlayer;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.PlayListEntity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocalSongsActivityTest {

    /**
     * Reads the name from the FileModel the adapter holds at a row, so assertions check the
     * adapter's data rather than drawn views.
     */
    static String name(ListView list, int row) {
        return ((FileModel) list.getAdapter().getItem(row)).getName();
    }

    @Test
    public void listsTheDownloadsLiveAndATapPlaysFromThatRow() throws Exception {
        // The catalogue is loaded and song 0 downloaded before the activity is built, so it opens
        // with one row and the empty panel hidden.
        SongData.load();
        SongData.download(SongData.song(0));
        LocalSongsActivity activity = Robolectric.buildActivity(LocalSongsActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        View empty = activity.findViewById(R.id.no_txt_lin);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(View.GONE, empty.getVisibility());

        // A download finishing meanwhile goes to the top.
        SongData.download(SongData.song(5));
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("拔萝卜", name(list, 0));

        // After the newer download took the top, row 1 holds song 0. So the intent must carry the
        // full two-song playlist with pos 1, not a one-song list.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        PlayListEntity playList = (PlayListEntity) played.getSerializableExtra("playlist");
        assertEquals("小星星", playList.getFilelist().get(1).getName());
        assertEquals(1, played.getIntExtra("pos", -1));

        // A deleted song leaves; with none left the empty panel shows.
        for (int i : new int[]{5, 0}) {
            // Each event carries tag "2", message "DELETE_SONG" and the song to drop; removing
            // song 5 and then song 0 empties the list.
            FileModelEvent event = new FileModelEvent();
            event.setTag("2");
            event.setMsg("DELETE_SONG");
            event.setFileModel(SongData.song(i));
            EventBus.getDefault().post(event);
        }
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }
}
