package com.drabedex.android.songsfifty;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import com.drabedex.android.songsEnglish.proguard.RegisterTask;
import com.drabedex.android.songsEnglish.proguard.RequestCodeTask;
import com.drabedex.android.songsfifty.common.AppUtils;

import java.io.IOException;
import java.net.BindException;
import java.util.concurrent.TimeUnit;

import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the stand-in server (server.StandInServer) on the client_url port, and lets a
 * test wait for a task that talks to it.
 */
public class TestServer {

    /** Starts the server unless it runs; waits while another test run on this machine holds the port. */
    public static void start() {
        long deadline = System.currentTimeMillis() + 300000;
        while (true) {
            try {
                StandInServer.start();
                return;
            } catch (BindException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("port " + StandInServer.PORT + " stays in use", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    throw new AssertionError(ie);
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void stop() {
        StandInServer.stop();
    }

    /** Registers the phone on the server (code read from the server's SMS) and marks it logged in. */
    public static void register(Context c, String phone) throws Exception {
        start();
        RequestCodeTask code = new RequestCodeTask(null, c, 0);
        code.execute(phone);
        finish(code);
        RegisterTask register = new RegisterTask(null, c, 0);
        register.execute(phone, StandInServer.smsCode(phone), "pass123");
        finish(register);
        AppUtils.saveInt(c, 1, "isLogin");
    }

    /** Waits for the task's background work, then runs the main looper so its result is delivered. */
    public static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
