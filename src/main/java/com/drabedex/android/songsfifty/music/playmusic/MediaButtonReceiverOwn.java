/*
 * Turns a press of the headset hook key into a play/pause broadcast that only this app receives;
 * other media keys send nothing.
 */
package com.drabedex.android.songsfifty.music.playmusic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

//耳机按键按下时，发送播放/暂停广播
public class MediaButtonReceiverOwn extends BroadcastReceiver {

    private static String TAG = MediaButtonReceiverOwn.class.getSimpleName();

    /**
     * No-argument constructor, so the system can create the receiver from the component name
     * MusicService registers.
     */
    public MediaButtonReceiverOwn() {
    }

    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // Any action other than ACTION_MEDIA_BUTTON is ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            int keycode = keyEvent.getKeyCode();
            int keyAction = keyEvent.getAction();
            long keyEventTime = keyEvent.getEventTime();

            StringBuilder sb = new StringBuilder();
            if (KeyEvent.KEYCODE_MEDIA_NEXT == keycode) {
                sb.append("KEYCODE_MEDIA_NEXT");
            }
            if (KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE == keycode) {
                sb.append("KEYCODE_MEDIA_PLAY_PAUSE");
            }
            // Reacting to the down event only gives one toggle per
            // press instead of one for the down and one for the up. setPackage keeps the broadcast
            // inside this app, where MusicService's controlReceiver picks it up.
            if (KeyEvent.ACTION_DOWN == keyAction && KeyEvent.KEYCODE_HEADSETHOOK == keycode) {
                Intent toggleIntent = new Intent();
                toggleIntent.setPackage("com.drabedex.android.songsfifty");
                toggleIntent.setAction("action.playorpause_media_button");
                context.sendBroadcast(toggleIntent);
                sb.append("KEYCODE_HEADSETHOOK");
            }
            if (KeyEvent.KEYCODE_MEDIA_PREVIOUS == keycode) {
                sb.append("KEYCODE_MEDIA_PREVIOUS");
            }
            if (KeyEvent.KEYCODE_MEDIA_STOP == keycode) {
                sb.append("KEYCODE_MEDIA_STOP");
            }
        }
    }
}
