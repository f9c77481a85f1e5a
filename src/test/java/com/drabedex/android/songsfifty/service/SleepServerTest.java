/*
 * Checks that SleepServer reads the sleep time committed under DISTANCT_SLEEP in default shared
 * preferences and broadcasts the count left, once per second, under SleepServer.filter. When the
 * count runs out, it finishes the open activity and stops itself. The preference is written and
 * the activity built before the service starts, because the test moves time only by idling the
 * Robolectric main looper.
 */
package com.drabedex.android.songsfifty.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SleepServerTest {

    @Test
    public void countsDownTheStoredSleepTimeThenClosesTheApp() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DISTANCT_SLEEP", "3").commit();
        // Built before the countdown ends, so there is an open activity that the service can
        // finish.
        Activity open = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceController<SleepServer> sleep = Robolectric.buildService(SleepServer.class).create().startCommand(0, 1);

        // After two seconds of looper time with 3 stored, two ticks have fired, carrying 2 and
        // then 1, and nothing is closed yet.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Only the timer's broadcasts: threads that earlier tests left behind may send others.
        List<Intent> told = new ArrayList<Intent>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (SleepServer.filter.equals(intent.getAction())) told.add(intent);
        }
        assertEquals(2, told.size());
        // The extra holds the count left; the default of 0 would fail both checks if the extra
        // were missing.
        assertEquals(2, told.get(0).getIntExtra("UPDATE_SS_KEY", 0));
        assertEquals(1, told.get(1).getIntExtra("UPDATE_SS_KEY", 0));
        assertFalse(open.isFinishing());

        // The third second uses up the count of 3, so the activity is now finishing.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(open.isFinishing());
        // isStoppedBySelf shows that the service called stopSelf itself, rather than being stopped
        // by the test.
        assertTrue(shadowOf(sleep.get()).isStoppedBySelf());
    }
}
