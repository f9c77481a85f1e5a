/*
 * Covers the app-list screen. open() builds MyAppActivity and finishes its loadTask against
 * TestServer. rows() renders each list row as its title and state, and tap() clicks a row and
 * returns the intent it started. The first test adds packages to Robolectric's package manager to
 * change a row's state and what a tap starts. The second shows the list kept from an earlier load
 * when there is no network.
 */
package com.drabedex.android.songsfifty;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MyAppActivityTest {

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // TestServer is started before each test so loadTask has a server to query.
        TestServer.start();
    }

    MyAppActivity open() throws Exception {
        MyAppActivity screen = Robolectric.buildActivity(MyAppActivity.class).setup().get();
        TestServer.finish(screen.loadTask);
        return screen;
    }

    /**
     * Builds each row through the adapter, not from the screen's visible children; two rows give a
     * string such as "A x|B y|".
     */
    static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            sb.append(((TextView) row.findViewById(R.id.item_title)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.app_state)).getText()).append('|');
        }
        return sb.toString();
    }

    static Intent tap(MyAppActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.listview);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void listsTheServersAppsButThisOneAndLaunchesOrOpensTheirMarketPage() throws Exception {
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // A package with no launcher activity is shown and tapped like one that is not installed,
        // so its row, row 1, opens a market page.
        pm.addPackage("com.example.kiddraw");
        ComponentName words = new ComponentName("com.example.kidwords", "com.example.kidwords.Main");
        pm.addActivityIfNotPresent(words);
        // Only an activity with a MAIN and LAUNCHER filter makes its row launchable, and tapping
        // row 2 then starts that activity directly.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(words, launcher);

        MyAppActivity screen = open();
        assertEquals("儿歌故事 下载|宝宝画画 下载|宝宝识字 打开|", rows((ListView) screen.findViewById(R.id.listview)));
        assertEquals(words, tap(screen, 2).getComponent());
        assertEquals("market://details?id=com.example.kiddraw&referrer=utm_source=songsapp&utm_medium=mobile",
                tap(screen, 1).getDataString());
        assertEquals(Intent.ACTION_VIEW, tap(screen, 0).getAction());
    }

    @Test
    public void withoutNetworkTheCachedListShows() throws Exception {
        open();
        // The first open() loads with the network up. With the network removed, the second open()
        // still lists the three apps from that earlier load.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("儿歌故事 下载|宝宝识字 下载|宝宝画画 下载|", rows((ListView) open().findViewById(R.id.listview)));
    }
}
