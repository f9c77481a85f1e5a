/*
 * Covers the favourites screen. Favourites are added through AppUtils before MyFavActivity is
 * built, rows are tapped to play, and edit mode ticks rows for deletion. The name of each song in
 * a DELETE_SONG event is collected in deleted while the test object is registered on the default
 * EventBus. The favourites and the edit bar are checked after each delete.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.PlayListEntity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFavActivityTest {

    final List<String> deleted = new ArrayList<String>();

    @Subscribe
    public void onEvent(FileModelEvent event) {
        if ("DELETE_SONG".equals(event.getMsg())) {
            deleted.add(event.getFileModel().getName());
        }
    }

    @Test
    public void listsTheFavouritesPlaysThemAndDeletesTheTickedOnes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SongData.load();
        // Only song 0 is completed, so only its row shows the downloaded text.
        SongData.download(SongData.song(0));
        // Added in the order 0, 4, 8 and listed in reverse: row 0 is song 8, row 1 is song 4 and
        // row 2 is song 0, which is why row 2 is the downloaded one.
        for (int i : new int[]{0, 4, 8}) {
            AppUtils.addFavorite(app, SongData.song(i));
        }
        EventBus.getDefault().register(this);
        MyFavActivity activity = Robolectric.buildActivity(MyFavActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("丢手绢", ((FileModel) list.getAdapter().getItem(0)).getName());
        assertEquals("已下载", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.down_ok)).getText().toString());

        SongData.tap(list, 1);
        Intent played = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoViewPlayer.class.getName(), played.getComponent().getClassName());
        // The whole list goes to the player as the playlist, with pos pointing at the tapped row.
        assertEquals("找朋友", ((PlayListEntity) played.getSerializableExtra("playlist")).getFilelist().get(1).getName());
        assertEquals(1, played.getIntExtra("pos", -1));

        // Edit: delete with nothing ticked is refused; tick one row and delete it.
        activity.findViewById(R.id.image_navigation_bar_right).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.parent_lin).getVisibility());
        activity.findViewById(R.id.del_lin).performClick();
        assertEquals("请选择数据", ShadowToast.getTextOfLatestToast());
        SongData.tap(list, 1);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.findViewById(R.id.del_lin).performClick();
        // Only song 4 loses its favourite while song 8 keeps it, and the edit bar is hidden once
        // the delete is done.
        SongData.confirmDelete(list, 2);
        assertEquals("[找朋友]", deleted.toString());
        assertFalse(AppUtils.isFavorite(app, SongData.song(4)));
        assertTrue(AppUtils.isFavorite(app, SongData.song(8)));
        assertEquals(View.GONE, activity.findViewById(R.id.parent_lin).getVisibility());

        // Select all deletes the rest.
        activity.findViewById(R.id.image_navigation_bar_right).performClick();
        // Select-all ticks the two remaining rows, so this delete empties the list and brings the
        // event count to three.
        activity.findViewById(R.id.check_lin).performClick();
        activity.findViewById(R.id.del_lin).performClick();
        SongData.confirmDelete(list, 0);
        assertEquals(0, AppUtils.getFavoriteList(app).size());
        assertEquals(3, deleted.size());
        EventBus.getDefault().unregister(this);
    }
}
