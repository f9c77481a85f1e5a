/*
 * Runs a single MediaPlayer that plays the path it is given and reports state back through
 * broadcasts limited to this app's package. Playback starts from a "play" start command, which
 * first needs audio focus, or from broadcasts to controlReceiver. controlReceiver also handles
 * seeking and play/pause toggles. While a song plays, a timer broadcasts the played time and
 * duration once a second; completion, errors and focus changes are broadcast as well. The focus
 * listener pauses and resumes around short losses using two flags. On a full loss it releases the
 * player, and startPlayback makes a new one for the next song.
 */
package com.drabedex.android.songsfifty.music.playmusic;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MusicService extends Service {
    private MediaPlayer mediaPlayer = null;
    /**
     * Position in milliseconds saved by each pause; the focus-gain path restarts currentPath from
     * here. Being static, it is shared by every instance of the service.
     */
    public static int lastPosition;
    private AudioManager audioManager;
    /**
     * A cancelled Timer cannot take new tasks, so every restart replaces it with a new one.
     */
    private Timer progressTimer;
    /** Prepares one song at a time, so two quick picks don't drive the player at once. */
    private static final ExecutorService preparer = Executors.newSingleThreadExecutor();
    private ComponentName mediaButtonComponent;
    private AudioFocusListener audioFocusListener;
    /**
     * Last path from a play command or action.playmusic, reused when focus comes back.
     */
    private String currentPath;
    // 在焦点失去阶段暂停播放 - 稍后恢复播放时需要标识
    private boolean resumeOnFocusGain = false;
    // 焦点丢失时未在播放，忽略焦点恢复阶段的播放
    private boolean ignoreFocusGain = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients can only start this service, not bind to it.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (null == mediaPlayer) {
            mediaPlayer = new MediaPlayer();
        }
        if (null == progressTimer) {
            progressTimer = new Timer();
        }
        audioManager = (AudioManager) this.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mediaButtonComponent = new ComponentName(getPackageName(), MediaButtonReceiverOwn.class.getName());
        // Sends hardware media-key presses to MediaButtonReceiverOwn until onDestroy unregisters
        // it.
        audioManager.registerMediaButtonEventReceiver(mediaButtonComponent);

        //定义焦点监听器
        audioFocusListener = new AudioFocusListener();
        IntentFilter controlFilter = new IntentFilter();
        controlFilter.addAction("action.newProgress");
        controlFilter.addAction("action.playmusic");
        controlFilter.addAction("action.playorpause");
        // This action is the one MediaButtonReceiverOwn sends.
        controlFilter.addAction("action.playorpause_media_button");
        registerReceiver(controlReceiver, controlFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            // The timer is cancelled before the release so no tick queries a released player.
            progressTimer.cancel();
            mediaPlayer.release();
        }
        unregisterReceiver(controlReceiver);
        //取消注册媒体按钮监听器
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonComponent);
        //取消焦点监听
        audioManager.abandonAudioFocus(audioFocusListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String command = intent.getAction();
            // Only the "play" action is handled, and only when focus is granted; a refused request
            // plays nothing. START_STICKY asks the system to recreate the service after it is
            // killed, passing a null intent, which the check above covers.
            switch (command) {
                case "play":
                    if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        currentPath = intent.getStringExtra("path");
                        int progress = intent.getIntExtra("progress", 0);
                        startPlayback(currentPath, progress);
                    }
                    break;
            }
        }
        return START_STICKY;
    }

    private BroadcastReceiver controlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("action.newProgress")) {
                int newProgress = intent.getIntExtra("newProgress", 0);
                if (mediaPlayer != null) {
                    // newProgress is a percentage: 25 on a 200000 ms track seeks to 25 * 200000 /
                    // 100 = 50000 ms. Multiplying before dividing keeps the int result exact to
                    // the millisecond.
                    int seek = newProgress * mediaPlayer.getDuration() / 100;
                    mediaPlayer.seekTo(seek);
                }
            } else if (action.equals("action.playmusic")) {
                // Unlike the "play" start command, this path starts playback without requesting
                // audio focus.
                currentPath = intent.getStringExtra("path");
                int progress = intent.getIntExtra("progress", 0);
                startPlayback(currentPath, progress);
            } else if (action.equals("action.playorpause")) {
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                    } else {
                        resumePlayback();
                    }
                }
            } else if (action.equals("action.playorpause_media_button")) {
                // Toggles like action.playorpause, and also broadcasts action.playorpausemp3 with
                // the new state: 2 after a pause, 1 after a resume.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        pausePlayback();
                        Intent stateIntent = new Intent();
                        stateIntent.setPackage("com.drabedex.android.songsfifty");
                        stateIntent.setAction("action.playorpausemp3");
                        stateIntent.putExtra("play", 2);
                        sendBroadcast(stateIntent);
                    } else {
                        resumePlayback();
                        Intent stateIntent = new Intent();
                        stateIntent.setPackage("com.drabedex.android.songsfifty");
                        stateIntent.setAction("action.playorpausemp3");
                        stateIntent.putExtra("play", 1);
                        sendBroadcast(stateIntent);
                    }
                }
            }
        }
    };

    /**
     * progress is a position in milliseconds. prepare() blocks, so it runs on the preparer thread
     * while the timer restarts right away; the isPlaying check skips ticks until playback starts.
     * A null or empty path returns without playing, but the timer is still restarted.
     */
    private void startPlayback(String path, int progress) {
        preparer.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (path == null || path.length() == 0) {
                        return;
                    }
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();

                    }
                    // reset returns the player to its idle state, so setDataSource can be called
                    // again after earlier playback.
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.prepare();
                    // Seeks before start, so sound begins at the requested position.
                    mediaPlayer.seekTo(progress);
                    mediaPlayer.start();
                    // On completion the timer stops and action.nextsong is broadcast.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (mediaPlayer != null) {
                                progressTimer.cancel();
                            }
                            Intent intent = new Intent();
                            intent.setPackage("com.drabedex.android.songsfifty");
                            intent.setAction("action.nextsong");
                            sendBroadcast(intent);
                        }
                    });
                    mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Intent errorIntent = new Intent();
                            errorIntent.setPackage("com.drabedex.android.songsfifty");
                            errorIntent.setAction("action.errorplay");
                            sendBroadcast(errorIntent);
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            return true;
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                    Intent intent = new Intent();
                    intent.setPackage("com.drabedex.android.songsfifty");
                    intent.setAction("action.errorplay");
                    sendBroadcast(intent);
                }
            }
        });
        try {
            // Cancel and replace, because a cancelled Timer rejects new tasks.
            progressTimer.cancel();
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int playedTime = mediaPlayer.getCurrentPosition();
                        int duration = mediaPlayer.getDuration();
                        // A duration of 0 becomes 1, so the division for the progrees extra cannot
                        // throw.
                        if (duration == 0) {
                            duration = 1;
                        }
                        Intent intent = new Intent();
                        intent.setPackage("com.drabedex.android.songsfifty");
                        intent.setAction("action.updateplayedtime");
                        intent.putExtra("playedTime", playedTime);
                        intent.putExtra("duration", duration);
                        intent.putExtra("progrees", (playedTime / duration));
                        sendBroadcast(intent);
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Pauses on focus loss and restores or restarts playback on gain. resumeOnFocusGain marks a
     * pause this listener caused; ignoreFocusGain marks a loss that came while nothing was
     * playing.
     */
    private class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onAudioFocusChange(int focusChange) {
            Intent intent = null;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN://获得焦点
                    // Branches are tried in order: resume a pause caused by a short loss, then
                    // drop a gain flagged to be ignored, then request focus again and restart
                    // currentPath from lastPosition.
                    if (mediaPlayer == null) return;
                    else if (!mediaPlayer.isPlaying() && resumeOnFocusGain) {
                        //如果手机之前处于焦点丢失播放停滞状态，才执行以下操作
                        resumeOnFocusGain = false;
                        resumePlayback();
                        intent = new Intent();
                        intent.setPackage("com.drabedex.android.songsfifty");
                        intent.setAction("action.playorpausemp3");
                        intent.putExtra("play", 1);
                        sendBroadcast(intent);
                    } else if (ignoreFocusGain) {
                        ignoreFocusGain = false;
                        return;
                    } else if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                        startPlayback(currentPath, lastPosition);
                    }
                    break;
                //暂时失去焦点Ⅰ
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        //暂停播放
                        pausePlayback();
                        //设置标志值 - 丢失短暂焦点
                        resumeOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
                        intent = new Intent();
                    } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        // Nothing was playing, so the next gain must not start playback.
                        ignoreFocusGain = true;
                        resumeOnFocusGain = false;
                        return;
                    } else return;
                    // Reached only after a pause; play 2 reports the paused state.
                    intent.setPackage("com.drabedex.android.songsfifty");
                    intent.setAction("action.playorpausemp3");
                    intent.putExtra("play", 2);
                    sendBroadcast(intent);
                    break;
                //暂时失去焦点Ⅱ
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Pauses instead of lowering the volume, and is otherwise handled like
                    // AUDIOFOCUS_LOSS_TRANSIENT.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        //暂停播放
                        pausePlayback();
                        //设置标志值 - 丢失短暂焦点
                        resumeOnFocusGain = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
                        intent = new Intent();
                        intent.setPackage("com.drabedex.android.songsfifty");
                        intent.setAction("action.playorpausemp3");
                        intent.putExtra("play", 2);
                        sendBroadcast(intent);
                    } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        ignoreFocusGain = true;
                        resumeOnFocusGain = false;
                    } else return;
                    break;
                //永久失去焦点
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Reports play 3, then releases the player even if it was already paused.
                    if (mediaPlayer != null) {
                        if (mediaPlayer.isPlaying()) {
                            pausePlayback();
                        }
                        resumeOnFocusGain = false;
                        Intent stateIntent = new Intent();
                        stateIntent.setPackage("com.drabedex.android.songsfifty");
                        stateIntent.setAction("action.playorpausemp3");
                        stateIntent.putExtra("play", 3);
                        sendBroadcast(stateIntent);
                        mediaPlayer.release();
                        // A released player can't be used again; the next song makes a new one.
                        mediaPlayer = null;
                    }
                    // Abandons focus in every case, so no more focus changes arrive until focus is
                    // requested again.
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;
            }
        }
    }

    /**
     * Saves the position for the focus-gain restart and stops the progress ticks; resumePlayback
     * starts them again.
     */
    private void pausePlayback() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
            lastPosition = mediaPlayer.getCurrentPosition();
            progressTimer.cancel();
        }
    }

    private void resumePlayback() {
        // Needs a non-null player; every caller checks mediaPlayer before calling. Restarts the
        // same one-second progress tick that startPlayback schedules.
        mediaPlayer.start();
        try {
            progressTimer.cancel();
            progressTimer = new Timer();
            progressTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        int playedTime = mediaPlayer.getCurrentPosition();
                        int duration = mediaPlayer.getDuration();
                        if (duration == 0) {
                            duration = 1;
                        }
                        Intent intent = new Intent();
                        intent.setPackage("com.drabedex.android.songsfifty");
                        intent.setAction("action.updateplayedtime");
                        intent.putExtra("playedTime", playedTime);
                        intent.putExtra("duration", duration);
                        intent.putExtra("progrees", (playedTime / duration));
                        sendBroadcast(intent);
                    }
                }
            }, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
