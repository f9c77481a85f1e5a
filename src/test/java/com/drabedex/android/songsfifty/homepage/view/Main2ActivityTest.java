/*
 * Robolectric test of Main2Activity's first start with no song data. The activity shows its empty
 * panel and starts ServiceSongData; the test runs that service from the captured intent against
 * TestServer, polls the main looper until the panel is gone, and checks that the list's first song
 * row reads "小星星".
 */
package com.drabedex.android.songsfifty.homepage.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.TestServer;
import com.drabedex.android.songsfifty.down.ServiceSongData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest {

    @Test
    public void loadsTheMissingSongDataThenShowsTheHomeList() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Main2Activity home = Robolectric.buildActivity(Main2Activity.class).setup().get();
        View empty = home.findViewById(R.id.no_txt_lin);
        // With no songs stored the empty panel is visible right after setup.
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The intent the activity started is taken back and used to build ServiceSongData, which
        // then loads from TestServer.
        Robolectric.buildService(ServiceSongData.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls up to 3000 times with 10 ms sleeps, about 30 seconds, leaving as soon as the panel
        // hides.
        for (int i = 0; i < 3000 && empty.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(View.GONE, empty.getVisibility());
        RecyclerView list = (RecyclerView) home.findViewById(R.id.recycle_view);
        // An unspecified measure and a tall layout make the list create its first rows; child 1 is
        // the first song row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        assertEquals("小星星", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
    }
}
