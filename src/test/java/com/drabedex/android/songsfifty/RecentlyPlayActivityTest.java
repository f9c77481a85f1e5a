/*
 * Checks the recent-play screen against a history saved with AppUtils.saveHistory, after SongData
 * fills the database and downloads song 4. The screen must list the history newest first with no
 * repeats and mark downloaded songs. Tapping a row must start VideoViewPlayer with the whole list
 * and the row's position. Confirming the delete dialog must empty both the adapter and the stored
 * history.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.PlayListEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RecentlyPlayActivityTest {

    @Test
    public void showsTheHistoryNewestFirstPlaysItAndClearsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SongData.load();
        SongData.download(SongData.song(4));
        // Saved order 0, 4, 8, 0; newest first without repeats this becomes 0, 8, 4, which gives
        // the three names below.
        for (int i : new int[]{0, 4, 8, 0}) {
            AppUtils.saveHistory(app, SongData.song(i));
        }
        RecentlyPlayActivity activity = Robolectric.buildActivity(RecentlyPlayActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"小星星", "丢手绢", "找朋友"};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.item_title)).getText().toString());
        }
        // Row 2 is song 4, the one downloaded above, so its state text reads 已下载.
        assertEquals("已下载", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.down_ok)).getText().toString());

        // Tapping row 1 must give pos 1 and a playlist holding all three rows.
        list.getAdapter().getView(1, null, list).performClick();
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        assertEquals(3, ((PlayListEntity) played.getSerializableExtra("playlist")).getFilelist().size());
        assertEquals(1, played.getIntExtra("pos", -1));

        activity.findViewById(R.id.del_img).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete work is posted to the main looper; idling it runs that work before the counts
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, AppUtils.getRecentFiles(app).size());
    }
}
