package com.drabedex.android.songsfifty.music.playmusic;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.MusicDbHelper;
import com.drabedex.android.songsEnglish.proguard.BaseRecyclerAdapter;
import com.drabedex.android.songsEnglish.proguard.Mp3TagReader;
import com.drabedex.android.songsEnglish.proguard.MusicFileUtils;
import com.drabedex.android.songsEnglish.proguard.MusicMenuTask;
import com.drabedex.android.songsEnglish.proguard.OnDownloadClickListener;
import com.drabedex.android.songsEnglish.proguard.SongViewHolder;
import com.drabedex.android.songsEnglish.proguard.TaskCallback;
import com.drabedex.android.songsfifty.AbsCommonActivity;
import com.drabedex.android.songsfifty.MyApplication;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.MusicFileModel;
import com.drabedex.android.songsfifty.domain.MusicFileModelEvent;
import com.drabedex.android.songsfifty.domain.MusicPlayListEntity;
import com.drabedex.android.songsfifty.domain.MusicSongListEntity;
import com.drabedex.android.songsfifty.music.download.DownServiceMP3;
import com.drabedex.android.songsfifty.download.DownloadManager;
import com.drabedex.android.songsfifty.music.downloadMagager.MusicDownloadManagerActivity;
import com.drabedex.android.songsfifty.music.view.MarqueeText;
import com.drabedex.android.songsfifty.response.MusicSingCatContentsBean;
import com.drabedex.android.songsfifty.response.MusicSongMenu;
import com.drabedex.android.songsfifty.task.AsyncUpdate;
import com.drabedex.android.songsfifty.view.DensityUtil;
import com.drabedex.android.videocache.CacheListener;
import com.drabedex.android.videocache.HttpProxyCacheServer;
import com.drabedex.android.videocache.l;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as the click listener for the list, settings and play buttons, as the TaskCallback for
 * the catalogue task started in fetchSongCatalog, and as the CacheListener that the proxy reports
 * cache percentages to.
 */
public class MusicActivity extends AbsCommonActivity implements View.OnClickListener, TaskCallback, CacheListener {
    private Context appContext;
    Intent serviceIntent = null;

    /**
     * Local view of whether the service is playing; startPlayback sends only a toggle and no
     * target state, so every flip of this flag must be paired with exactly one startPlayback call
     * or the button and the service drift apart.
     */
    private boolean isPlaying = true;
    private ProgressBar progressBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private ImageView playToggleIcon;
    private ImageView playPauseButton;

    /**
     * A fixed id, so each notify call replaces the same notification and onDestroy can cancel it.
     */
    int notificationId = 15030001;
    /**
     * One dot per category page, filled only by buildSongPages and only when there is more than
     * one page.
     */
    List<ImageView> pageIndicators = new ArrayList<>();

    private NotificationManager notificationManager;
    private Notification notification;
    /**
     * Stays false until updateNotification first runs; after that, updatePlayButton refreshes the
     * notification on every state change.
     */
    private boolean notificationShown;
    private RemoteViews notificationViews;
    private PendingIntent notificationIntent;

    DrawerLayout drawerLayout;
    private boolean drawerOpened;
    private ImageView musicListIcon;
    private MarqueeText titleMarquee;
    private ImageView musicSetIcon;
    private RelativeLayout titleBarLayout;
    PopupWindow settingPopup;
    LinearLayout downloadManagerLayout;
    LinearLayout timeOffLayout;
    LinearLayout listCirculationLayout;
    LinearLayout exitLayout;
    ImageView circulationIcon;
    TextView circulationText;
    PopupWindow countDownPopup;
    ImageView noOpenIcon;
    ImageView minute15Icon;
    ImageView minute30Icon;
    ImageView minute45Icon;
    ImageView minute60Icon;
    ImageView okCancelIcon;
    LinearLayout noOpenLayout;
    LinearLayout minute15Layout;
    LinearLayout minute30Layout;
    LinearLayout minute45Layout;
    LinearLayout minute60Layout;
    LinearLayout okCancelLayout;
    RelativeLayout countDownLayout;
    private TextView countMinuteText;
    private TextView countSecondText;
    Toast toast;

    /**
     * A Timer cannot be rescheduled after cancel, so startCountDown makes a new Timer and task for
     * every one-second tick.
     */
    private Timer countTimer;
    private TimerTask countTimerTask;
    private int countMinutes = 0;
    private int countSeconds = 0;
    /**
     * When the sleep timer expires with this set, canPlayNext goes false, and the next end-of-song
     * event stops playback instead of advancing.
     */
    private boolean stopAfterCurrent = false;
    private boolean canPlayNext = true;
    /**
     * In single-loop mode playNextSong keeps songIndex, so the same song is sent to the service
     * again.
     */
    boolean loopSingle = false;

    private ObjectAnimator bounceAnimator;

    private ViewPager songViewPager;
    private LinearLayout pageNumberLayout;
    private ImageView playTypeIcon;
    HttpProxyCacheServer proxyServer;

    /**
     * The adapter is rebuilt by updateSongList whenever the list changes, so code that holds it
     * must re-read this field.
     */
    MusicSongAdapter songAdapter;
    SongListLoader musicDataHelper;
    LinearLayoutManager songLayoutManager;
    /**
     * Number of menu entries on the last page (menu count % 3), or 0 when the last page is full.
     */
    int lastPageRemainder;

    /**
     * catMenuList is menuList from the database with the local-songs entry inserted at index 0.
     */
    List<MusicSongMenu> menuList = new ArrayList<>();
    List<MusicSongMenu> catMenuList = new ArrayList<>();
    List<MusicSingCatContentsBean> catContents = new ArrayList<>();

    List<MusicFileModel> songList = new ArrayList<>();

    SharedPreferences prefs = null;
    /**
     * pageCount is the number of three-entry pages, pageIndex is the 1-based page whose dot is
     * white, and currentPage is the 1-based page holding the current category.
     */
    int pageCount = 1;
    int pageIndex = 1;
    int currentPage = 1;
    List<SongPageFragment> pageFragments = new ArrayList<>();
    /**
     * Slot of the current category on its page, taken as index % 3, so slots 1, 2 and 0 stand for
     * the first, second and third entry.
     */
    private int imagePosition = 2;
    MusicMenuTask dataLoader;

    private View includeView;
    private LinearLayout noMusicLayout;
    TextView songListTitle;
    TextView songCountText;
    TextView downloadAllText;
    RecyclerView songRecyclerView;
    RelativeLayout downloadAllLayout;
    /**
     * Set after the user confirms "download all"; onDownloadAllClicked clears it again once any
     * song is counted as still in progress.
     */
    private boolean downloadingAll = false;

    private String currentSongName = "";
    private int songIndex = 0;
    private String currentSongUrl = "";
    private String playPath = "";
    private String currentSid = "";
    /**
     * Playback position in milliseconds, which formatTime divides by 1000; savePlayState persists
     * it and startPlayback reads it back when restarting the service.
     */
    private int playedTime = 0;
    private int duration = 0;

    /**
     * switchCategory reloads songs only when currentCatId differs from lastCatId, so repeated
     * selections of the same category do nothing.
     */
    String currentCatId = "";
    String lastCatId = "";
    String currentCatName = "";
    /**
     * URL of the last playback error; a second error on the same URL skips to the next song
     * instead of retrying.
     */
    private String lastErrorUrl = "";
    /**
     * sid whose duration was last written to the database, so updateProgress writes the total time
     * at most once per song.
     */
    private String lastCountTimeSid = "";
    MusicFileModel currentSong = new MusicFileModel();
    private boolean localNameChanged = false;
    private boolean localNameWithSid = false;
    /**
     * needLocalNameUpdate and localNameWithSid are set by checkDownloadStatus and used by
     * fetchNextSong; needSaveLocalName and useSidInName are set by prepareSource and used by
     * onSongPrepared.
     */
    private boolean needLocalNameUpdate = false;
    private boolean needSaveLocalName = false;
    private boolean useSidInName = false;
    /**
     * Set when a plain-named local file exists but its tag does not carry this sid;
     * onCacheAvailable then saves the streamed song under "name-sid" so it does not clash with
     * that file.
     */
    private boolean nameTakenByOtherSong = false;
    /**
     * While true, the next play request must start MusicService with a fresh intent, because a
     * broadcast would have no running service to receive it.
     */
    private boolean serviceStopped = false;
    /**
     * Set only when the service reports flag 3 while playing, so the phone listener resumes only
     * playback that was interrupted by a call.
     */
    private boolean pausedByCall = false;

    private boolean pendingFlag = false;
    private boolean inCall = false;

    /**
     * Tracks whether a call is active; the transition back to idle resumes playback through
     * startPlayback, which restarts the stopped service at the saved position.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int callState, String incomingNumber) {
            // Both ringing and off-hook count as in a call, so an answered call and an unanswered
            // one both end through the same idle branch.
            if (callState == TelephonyManager.CALL_STATE_RINGING || callState == TelephonyManager.CALL_STATE_OFFHOOK) {
                inCall = true;
            } else if (callState == TelephonyManager.CALL_STATE_IDLE && inCall) {

                // Idle is acted on only after a call was seen, so idle events at other times are
                // ignored.
                inCall = false;
                if (pausedByCall) {
                    isPlaying = true;
                    updatePlayButton(isPlaying);
                    startPlayback();
                    pausedByCall = false;
                }
            }
        }
    };
    /**
     * Handles every action added in registerReceivers plus the headphone-unplug broadcast; each
     * branch updates the shared state and then calls the play helpers.
     */
    private BroadcastReceiver playerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // "action.nextsong" goes through playNextSong, which honours single-loop mode and the
            // stop-after-current flag, while "action.next" from the notification always advances.
            if (action.equals("action.nextsong")) {
                playNextSong();
            } else if (action.equals("action.play")) {
                if (isPlaying) {
                    isPlaying = false;
                } else {
                    isPlaying = true;
                }
                // The flag is flipped first so the button image matches the state that the toggle
                // sent by startPlayback is expected to produce.
                updatePlayButton(isPlaying);

                startPlayback();
            } else if (action.equals("action.next")) {
                advanceToNextSong();
            } else if (action.equals("action.updateplayedtime")) {
                // Both values are milliseconds; played time is stored in the field so
                // savePlayState can persist it, while the duration is used only for display.
                int dur = intent.getIntExtra("duration", 0);
                playedTime = intent.getIntExtra("playedTime", 0);
                updateProgress(dur);
            } else if (action.equals("action.songcatid")) {
                // Sent by a category page: the extras record which page and slot were tapped and
                // the song to start at, and switchCategory then reloads only if the category
                // changed.
                currentCatId = intent.getStringExtra("catid");
                currentCatName = intent.getStringExtra("catid_song_name");
                imagePosition = intent.getIntExtra("imageview_position", 2);
                currentPage = intent.getIntExtra("music_currentpage", 1);
                songIndex = intent.getIntExtra("position", 0);

                switchCategory();
            } else if (action.equals("action.localmusic")) {
                // Plays a list of local songs handed over in the intent, replacing songList
                // instead of querying the database.
                MusicPlayListEntity listEntity = (MusicPlayListEntity) intent.getSerializableExtra("playlist");
                songIndex = intent.getIntExtra("position", 0);

                // The local-songs entry is the first item of catMenuList, which is why page 1 and
                // slot 1 are set here.
                currentCatName = "本地儿歌";
                currentCatId = "本地儿歌";
                currentPage = 1;
                imagePosition = 1;
                // Setting lastCatId stops a later category broadcast with the same id from
                // reloading and restarting the list.
                lastCatId = currentCatId;
                if (songList != null) {
                    songList.clear();
                }
                if (downloadAllLayout != null) {
                    downloadAllLayout.setVisibility(View.GONE);
                }

                // songIndex comes from the same intent, so it must be a valid index into this new
                // list before playCurrentSong reads it.
                songList.addAll(listEntity.getFilelist());

                playCurrentSong();
                updateSongList();

                // Shows the selection marker only on the current page's fragment and clears it on
                // all others.
                if (pageFragments != null && pageFragments.size() > 0) {
                    for (int i = 1; i <= pageFragments.size(); i++) {
                        if (i == currentPage) {
                            pageFragments.get(i - 1).showSelectedIndicator(imagePosition);
                        } else {
                            pageFragments.get(i - 1).hideSelectIcons();
                        }
                    }
                }
            } else if (action.equals("action.page")) {
                // 1-based page from the pager; the loop below turns that dot white and every other
                // dot grey.
                pageIndex = intent.getIntExtra("position", 1);

                // Dots exist only when buildSongPages found more than one page, so the loop is
                // skipped otherwise.
                if (pageIndicators != null && pageIndicators.size() > 1) {
                    for (int i = 1; i <= pageIndicators.size(); i++) {
                        if (pageIndex == i) {
                            pageIndicators.get(i - 1).setImageResource(R.drawable.white_page);
                        } else {
                            pageIndicators.get(i - 1).setImageResource(R.drawable.gray_page);
                        }
                    }
                }
            } else if (action.equals("action.localmusicupdate")) {
                // Refreshes the list only while the local category is shown; when the update
                // succeeded the songs are reloaded, and the empty view is shown when none remain.
                boolean localsuccess = intent.getBooleanExtra("update", false);
                if (currentCatId.equals("本地儿歌")) {
                    if (localsuccess)
                        loadSongs(currentCatId);

                    if (songList != null && songList.size() > 0) {
                        noMusicLayout.setVisibility(View.GONE);
                        songRecyclerView.setVisibility(View.VISIBLE);
                    } else {
                        noMusicLayout.setVisibility(View.VISIBLE);
                        songRecyclerView.setVisibility(View.GONE);
                    }

                    updateSongList();

                } else {
                    noMusicLayout.setVisibility(View.GONE);
                    songRecyclerView.setVisibility(View.VISIBLE);
                }
            } else if (action.equals("action.errorplay")) {
                // The first error on a URL deletes the local copy, resets its download record and
                // plays the same song again; for example, if URL A fails twice in a row, the
                // second failure takes the else branch. An empty URL always takes the retry
                // branch.
                if (!lastErrorUrl.equals(currentSongUrl) || currentSongUrl.equals("")) {
                    lastErrorUrl = currentSongUrl;
                    MusicFileUtils.deleteLocalFile(currentSong, context);
                    AgeDao.resetDownload(context, currentSong.getUrl());
                    playCurrentSong();

                    if (songAdapter != null && currentSid != null && !currentSid.equals("")) {
                        songAdapter.setSelectedSid(currentSid);
                        songAdapter.notifyDataSetChanged();
                    }
                } else {
                    // The repeat failure skips ahead rather than looping on a song that cannot be
                    // played.
                    AgeDao.resetDownload(context, currentSong.getUrl());
                    advanceToNextSong();
                }
            } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
                if (isPlaying) {
                    isPlaying = false;
                    startPlayback();
                }
                updatePlayButton(isPlaying);
            }

            // A separate if, not part of the chain above: the service reports its real state here.
            // Flags 1 and 2 only sync the flag and button and return early when they already
            // agree, so no command is sent back.
            if (action.equals("action.playorpausemp3")) {
                int playFlag = intent.getIntExtra("play", 0);
                if (playFlag == 1) {
                    if (isPlaying)
                        return;
                    isPlaying = true;
                    updatePlayButton(isPlaying);
                } else if (playFlag == 2) {
                    if (!isPlaying)
                        return;
                    isPlaying = false;
                    updatePlayButton(isPlaying);
                } else if (playFlag == 3) {
                    if (isPlaying) {
                        isPlaying = false;
                        pausedByCall = true;
                        updatePlayButton(isPlaying);
                    }
                    savePlayState();
                    if (serviceIntent != null) {
                        stopService(serviceIntent);
                        serviceStopped = true;
                    }
                }
            }
        }
    };

    /**
     * taskId 17 is the id passed in fetchSongCatalog. Data is loaded from the database even with
     * no network, so cached menus still show after the toast.
     */
    @Override
    public void onTaskResult(int taskId, int resultCode) {
        if (taskId == 17) {
            try {
                if (resultCode == AsyncUpdate.NO_NETWORK) {
                    Toast.makeText(appContext, "没有网络...", Toast.LENGTH_SHORT).show();
                }

                loadPlayData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Sets playPath to a local file when one exists, otherwise to the caching proxy URL; returns true only for a local file.
    public boolean prepareSource(MusicFileModel model) {
        // Besides playPath, this sets needSaveLocalName, useSidInName and nameTakenByOtherSong,
        // which onSongPrepared and onCacheAvailable read later for the same song.
        boolean hasSource = false;

        if (model != null) {
            String sid = model.getSid();
            String remoteUrl = model.getUrl();
            String songName = model.getName();
            // A database record for this sid supplies the stored names to try; without one, the
            // model's own name is used in the else branch.
            List<MusicFileModel> localSongs = AgeDao.querySongsBySid(appContext, sid);

            if (localSongs != null && localSongs.size() > 0) {
                String localNameWithSidStr = localSongs.get(0).getLocalname();
                String storedLocalName = localSongs.get(0).getName();
                // The first candidate name is the stored localname, or "name-sid" when that is
                // empty; for example, name "Song" and sid "42" give "Song-42".
                if (localNameWithSidStr == null || localNameWithSidStr.equals("")) {
                    localNameWithSidStr = storedLocalName + "-" + sid;
                }

                String localFileWithSid = MusicFileUtils.getLocalPath(remoteUrl, appContext, localNameWithSidStr);
                // A result counts as a local file only when it is non-empty and holds no "http:",
                // so any URL form returned by getLocalPath falls through to the next candidate.
                if (localFileWithSid.length() != 0 && !localFileWithSid.contains("http:")) {
                    hasSource = true;
                    playPath = localFileWithSid;
                    // The file was found under a derived name that is not stored yet, so
                    // onSongPrepared must write the "name-sid" localname to the record.
                    if (!localNameWithSidStr.equals(localSongs.get(0).getLocalname())) {
                        needSaveLocalName = true;
                        useSidInName = true;
                    }
                } else {
                    // Second candidate: the plain stored name, which another song with the same
                    // title may also use.
                    String localFileWithName = MusicFileUtils.getLocalPath(remoteUrl, appContext, storedLocalName);
                    if (localFileWithName.length() != 0 && !localFileWithName.contains("http:")) {
                        try {
                            Mp3TagReader tagReader = new Mp3TagReader(localFileWithName);
                            tagReader.parse();
                            // The plain-named file is accepted only when its MP3 comment tag
                            // contains this sid; otherwise it belongs to another song and the song
                            // is streamed.
                            if (tagReader.getComment().contains(sid)) {
                                hasSource = true;
                                playPath = localFileWithName;
                                needSaveLocalName = true;
                                useSidInName = false;
                            } else {
                                // Streaming here also flags the name clash, so the streamed copy
                                // is saved under "name-sid".
                                nameTakenByOtherSong = true;
                                playPath = getPlayUrl(remoteUrl);
                            }
                        } catch (Exception e) {
                            hasSource = true;
                            needSaveLocalName = true;
                            useSidInName = false;
                            playPath = localFileWithName;
                        }
                    } else {
                        // No local file under either name, so the song is streamed and saved later
                        // under its plain name.
                        nameTakenByOtherSong = false;
                        playPath = getPlayUrl(remoteUrl);
                    }
                }
            } else {
                // No record exists, so the same two candidates are built from the model's own name
                // and sid.
                String localNameWithSidStr = songName + "-" + sid;
                String localFileWithSid = MusicFileUtils.getLocalPath(remoteUrl, appContext, localNameWithSidStr);
                if (localFileWithSid.length() != 0 && !localFileWithSid.contains("http:")) {
                    hasSource = true;
                    needSaveLocalName = true;
                    playPath = localFileWithSid;
                    useSidInName = true;
                } else {
                    String localFileWithName = MusicFileUtils.getLocalPath(remoteUrl, appContext, songName);
                    if (localFileWithName.length() != 0 && !localFileWithName.contains("http:")) {
                        try {
                            Mp3TagReader tagReader = new Mp3TagReader(localFileWithName);
                            tagReader.parse();
                            if (tagReader.getComment().contains(sid)) {
                                hasSource = true;
                                needSaveLocalName = true;
                                useSidInName = false;
                                playPath = localFileWithName;
                            } else {
                                nameTakenByOtherSong = true;
                                playPath = getPlayUrl(remoteUrl);
                            }
                        } catch (Exception e) {
                            hasSource = true;
                            needSaveLocalName = true;
                            useSidInName = false;
                            playPath = localFileWithName;
                        }
                    } else {
                        nameTakenByOtherSong = false;
                        playPath = getPlayUrl(remoteUrl);
                    }
                }
            }
        }

        return hasSource;
    }

    /**
     * Registers this activity for cache progress on the URL, so onCacheAvailable gets the
     * percentages that drive row progress and prefetching.
     */
    private String getPlayUrl(String songUrl) {
        proxyServer = MyApplication.getProxy(this);
        proxyServer.registerCacheListener(this, songUrl);

        l.b(currentSongName);
        l.a(currentSid);
        return proxyServer.getProxyUrl(songUrl);
    }

    /**
     * Millis to zero-padded "mm:ss"; for example, 125000 gives 125 s, shown as "02:05". Minutes
     * are not wrapped into hours, so 3600000 gives "60:00".
     */
    private String formatTime(long millis) {
        long seconds = millis / 1000;
        String minuteStr = seconds / 60 + "";
        String paddedMinute = minuteStr.length() < 2 ? "0" + minuteStr : minuteStr;
        String secondStr = seconds % 60 + "";
        String paddedSecond = secondStr.length() < 2 ? "0" + secondStr : secondStr;
        return paddedMinute + ":" + paddedSecond;
    }

    /**
     * Builds a new adapter and layout manager on each call; the adapter's click listeners are
     * attached only in bindListListeners, which runs when the drawer opens.
     */
    private void updateSongList() {
        songLayoutManager = new LinearLayoutManager(appContext);
        songLayoutManager.setAutoMeasureEnabled(true);

        // An empty list leaves the previous adapter in place, but the title and count below are
        // still updated, for example to "(0首)".
        if (songList != null && songList.size() > 0) {
            songAdapter = new MusicSongAdapter(appContext, songList, R.layout.item_music_sing, R.layout.item_music_sing);
            songRecyclerView.setAdapter(songAdapter);
            songRecyclerView.setLayoutManager(songLayoutManager);

            if (songAdapter != null && currentSid != null && !currentSid.equals("")) {
                songAdapter.setSelectedSid(currentSid);
                songAdapter.notifyDataSetChanged();
            }
        }

        songListTitle.setText(currentCatName);
        songCountText.setText("(" + songList.size() + "首)");
    }

    /**
     * Called on each played-time broadcast to update the time labels, the percentage bar and, once
     * per song, the stored duration.
     */
    private void updateProgress(int totalDuration) {
        String currentTime = formatTime(playedTime);
        currentTimeText.setText(currentTime + "/");
        String totalTime = formatTime(totalDuration);
        totalTimeText.setText(totalTime);

        // The zero check guards the division; for example, played 30000 of 120000 ms gives
        // 30000*100/120000 = 25.
        if (totalDuration > 0) {
            int percentage = playedTime * 100 / totalDuration;
            progressBar.setProgress(percentage);

            // Writes the total time only for songs that already have a database record, then
            // remembers the sid so the write is not repeated on every tick.
            if (lastCountTimeSid != currentSid) {
                if (currentSongUrl != null && !currentSongUrl.equals("")) {
                    if (AgeDao.hasSong(appContext, currentSongUrl)) {
                        MusicDbHelper.updateCountTime(appContext, currentSongUrl, totalTime);
                        lastCountTimeSid = currentSid;
                    }
                }
            }
        }
    }

    /**
     * These views live inside the included drawer layout, so they are looked up through
     * includeView rather than the activity.
     */
    private void initSongListViews() {
        includeView = findViewById(R.id.include_list_download_page);
        noMusicLayout = (LinearLayout) includeView.findViewById(R.id.no_txt_lin_music);
        songListTitle = (TextView) includeView.findViewById(R.id.text_song_slide);
        songCountText = (TextView) includeView.findViewById(R.id.text_song_all_number_slide);
        downloadAllText = (TextView) includeView.findViewById(R.id.music_download_all);
        downloadAllLayout = (RelativeLayout) includeView.findViewById(R.id.relativelayout_music_download_all);
        songRecyclerView = (RecyclerView) includeView.findViewById(R.id.recycle_view_music);
    }

    /**
     * Runs after every song start: records the play, shows the playing state and, for local files,
     * marks the row done, saves the file name and prefetches the next song.
     */
    private void onSongPrepared(boolean isLocalFile) {
        titleMarquee.setText(currentSongName);
        MusicFileUtils.savePlayRecord(appContext, currentSong);

        // Starting a song always counts as playing, even if the user had paused the previous one.
        if (!isPlaying)
            isPlaying = true;
        updatePlayButton(isPlaying);

        // Streamed songs skip this block; their save and prefetch happen in onCacheAvailable when
        // the cache reaches 100%.
        if (isLocalFile) {
            if (currentSong != null) {
                if (songAdapter != null) {
                    // songIndex is used as an adapter position, which relies on the adapter
                    // showing songList in the same order.
                    MusicFileModel musicFileModel = songAdapter.getItem(songIndex);
                    musicFileModel.setProgress(100);
                    songAdapter.notifyItemChanged(songIndex);
                }
                // Consumes the flags set by prepareSource for this same song and clears
                // needSaveLocalName so the record is written once.
                if (needSaveLocalName) {
                    if (useSidInName)
                        currentSong.setLocalname(currentSongName + "-" + currentSid);
                    else
                        currentSong.setLocalname(currentSongName);
                    currentSong.setProgress(100);
                    if (AgeDao.hasSong(appContext, currentSongUrl)) {
                        AgeDao.updateSong(appContext, currentSongUrl, 100, "", currentSong.getLocalname());
                    } else {
                        AgeDao.saveSong(appContext, currentSong);
                    }
                    needSaveLocalName = false;
                }
            }
            // Prefetching starts only after the current song is local, so at most one extra
            // download is started per song.
            fetchNextSong();
        }

        if (songRecyclerView != null) {
            scrollToPosition(songIndex);
        }
    }

    /**
     * Scrolls the drawer list so the playing row is visible, leaving it alone when it is already
     * fully on screen.
     */
    private void scrollToPosition(int position) {
        int firstVisible = 0;
        int lastVisible = 0;
        if (songLayoutManager != null) {
            firstVisible = songLayoutManager.findFirstVisibleItemPosition();
            lastVisible = songLayoutManager.findLastVisibleItemPosition();
        }

        // A row between the first visible (excluded) and the last visible (included) needs no
        // scroll; the first visible row may be only partly shown, so it is scrolled to.
        boolean needScroll = true;
        if (position > firstVisible && position <= lastVisible) {
            needScroll = false;
        } else if (position <= firstVisible) {
            needScroll = true;
        }

        if (needScroll) {
            // When moving down, the target is two rows further, so the next songs show below it;
            // for example, with rows 3 to 8 visible and 20 songs, position 10 scrolls to 12, and
            // near the end the position itself is used.
            if (position > firstVisible && position + 2 < songList.size()) {
                songRecyclerView.smoothScrollToPosition(position + 2);
            } else {
                songRecyclerView.smoothScrollToPosition(position);
            }
        }
    }

    /**
     * Returns the view holder of a visible row, or null when the row is off screen or the lookup
     * throws; callers must null-check.
     */
    private SongViewHolder getHolderAt(int position) {
        SongViewHolder holder = null;
        try {
            int firstVisibleItem = songLayoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = songLayoutManager.findLastVisibleItemPosition();

            // Child views are indexed from the first visible row; for example, with first visible
            // 3 and position 5 the child index is 2.
            int targetIndex = position - firstVisibleItem;
            int reverseTarget = lastVisibleItem - position;

            // Both offsets must be non-negative, which limits the lookup to rows between the first
            // and last visible ones.
            if (targetIndex >= 0 && reverseTarget >= 0) {
                View itemView = songRecyclerView.getChildAt(targetIndex);
                if (itemView != null && songRecyclerView.getChildViewHolder(itemView) != null) {
                    holder = (SongViewHolder) songRecyclerView.getChildViewHolder(itemView);
                }
            }
        } catch (Exception exception) {
        }

        return holder;
    }

    /**
     * Moves the play image between +50 and -50 px on a 4000 ms cycle, repeating forever with
     * reversal; updatePlayButton pauses and resumes it.
     */
    private void startBounceAnimation() {
        bounceAnimator = ObjectAnimator.ofFloat(playToggleIcon, "translationY", 50, -50, 50);
        bounceAnimator.setDuration(4000);
        bounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
        bounceAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bounceAnimator.start();
    }

    /**
     * Built once during initData; the remote views get their content and play button only in
     * updateNotification, which also posts it.
     */
    private void initNotification() {
        notification = new NotificationCompat.Builder(this).setAutoCancel(true)
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.music_play_icon)
                .setContentIntent(notificationIntent).setOngoing(false)
                .build();
        // Plain assignment replaces every flag set by the builder, including auto-cancel, so the
        // notification is not cleared by a tap or by clear-all.
        notification.flags = Notification.FLAG_NO_CLEAR;
        notificationViews = new RemoteViews(getPackageName(), R.layout.notification_music);

        // Tapping the icon or title brings this activity back with CLEAR_TOP and SINGLE_TOP
        // instead of stacking a new one.
        Intent resultIntent = new Intent(this, MusicActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,
                resultIntent, 0);

        notificationViews.setOnClickPendingIntent(R.id.playtag,
                resultPendingIntent);
        notificationViews.setOnClickPendingIntent(R.id.currentmusic,
                resultPendingIntent);

        // The next button broadcasts "action.next", which the receiver turns into
        // advanceToNextSong.
        Intent nextIntent = new Intent("action.next");
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(this, 0,
                nextIntent, 0);
        notificationViews.setOnClickPendingIntent(R.id.next, nextPendingIntent);
    }

    /**
     * Posts or replaces the notification with the current title and play/pause image; the play
     * button broadcasts "action.play", which the receiver treats as a toggle.
     */
    private void updateNotification() {
        notificationShown = true;
        Intent playIntent = new Intent("action.play");
        PendingIntent playPendingIntent = PendingIntent.getBroadcast(this, 0,
                playIntent, 0);

        notificationViews.setOnClickPendingIntent(R.id.playandpause,
                playPendingIntent);
        if (isPlaying)
            notificationViews.setImageViewResource(R.id.playandpause,
                    R.drawable.music_pause);
        else
            notificationViews.setImageViewResource(R.id.playandpause,
                    R.drawable.music_play);

        notificationViews.setTextViewText(R.id.currentmusic, currentSongName);
        notification.contentView = notificationViews;

        // Posting under the same id replaces the earlier notification instead of adding another.
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Registers the receiver for all custom actions; the headphone-unplug action is added with a
     * second registration of the same receiver.
     */
    private void registerReceivers() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.nextsong");
        intentFilter.addAction("action.play");
        intentFilter.addAction("action.next");
        intentFilter.addAction("action.updateplayedtime");
        intentFilter.addAction("action.songcatid");
        intentFilter.addAction("action.localmusic");
        intentFilter.addAction("action.page");
        intentFilter.addAction("action.localmusicupdate");
        intentFilter.addAction("action.playorpausemp3");
        intentFilter.addAction("action.errorplay");
        registerReceiver(playerReceiver, intentFilter);

        IntentFilter audioNoisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        registerReceiver(playerReceiver, audioNoisyFilter);
    }

    /**
     * Builds the menu list once, loads category contents, and only when both are present restores
     * state and builds the notification, pages and song list.
     */
    private void loadPlayData() {
        // The local-songs entry is inserted only when the database returned menus, so a non-empty
        // catMenuList always has at least two entries, which restorePlayState's get(1) relies on.
        if (catMenuList == null || catMenuList.size() <= 0) {
            menuList = AgeDao.queryMenus(appContext);
            if (menuList != null && menuList.size() > 0) {
                MusicSongMenu localMenu = new MusicSongMenu();
                localMenu.setCatname("本地儿歌");
                localMenu.setCatid("本地儿歌");
                catMenuList.add(0, localMenu);
                catMenuList.addAll(menuList);
            }
        }

        // An empty string loads the contents without a category filter passed by this code.
        if (catContents == null || catContents.size() <= 0) {
            catContents = AgeDao.queryCatContents(appContext, "");
        }

        // With no menus or no contents nothing is built, and the screen stays empty until this
        // method is called again.
        if (catContents.size() > 0 && catMenuList.size() > 0) {
            restorePlayState();
            updateNotification();
            buildSongPages();
            updateSongList();
        }
    }

    /**
     * Plain next: wraps to the start, ignoring loop mode and the sleep timer; for example, with 5
     * songs index 4 becomes 0.
     */
    private void advanceToNextSong() {
        if (songList != null && songList.size() > 0) {
            int listSize = songList.size();
            if (songIndex + 1 < listSize) {
                songIndex += 1;
            } else {
                songIndex = 0;
            }
        }

        playCurrentSong();
        if (songAdapter != null && currentSid != null && !currentSid.equals("")) {
            songAdapter.setSelectedSid(currentSid);
            songAdapter.notifyDataSetChanged();
        }
    }

    /**
     * End-of-song handler: advances, repeats in single-loop mode, or stops when the sleep timer
     * has cleared canPlayNext.
     */
    private void playNextSong() {
        if (canPlayNext) {
            // Single-loop keeps the index and only resets it to 0 when the list shrank below it.
            if (loopSingle) {
                if (songList != null && songList.size() > 0) {
                    if (songIndex > songList.size() - 1) {
                        songIndex = 0;
                    }
                }
            } else {
                if (songList != null && songList.size() > 0) {
                    int listSize = songList.size();
                    if (songIndex + 1 < listSize) {
                        songIndex += 1;
                    } else {
                        songIndex = 0;
                    }
                }
            }

            playCurrentSong();
            if (songAdapter != null && currentSid != null && !currentSid.equals("")) {
                songAdapter.setSelectedSid(currentSid);
                songAdapter.notifyDataSetChanged();
            }
        } else {
            // Stop path after the timer expired with stop-after-current: playback is not
            // restarted, the timer UI is reset and canPlayNext is rearmed for later songs.
            isPlaying = false;
            updatePlayButton(isPlaying);
            hideCountDownIndicators();
            canPlayNext = true;
        }
    }

    /**
     * Prefetches the next song in list order, wrapping to index 0, so it is local before it is
     * reached.
     */
    private void fetchNextSong() {
        int nextIndex = songIndex;
        if (songList != null && songList.size() > 0) {
            int listSize = songList.size();
            if (nextIndex + 1 < listSize) {
                nextIndex += 1;
            } else {
                nextIndex = 0;
            }

            MusicFileModel nextSong = songList.get(nextIndex);
            if (nextSong != null) {
                String nextUrl = nextSong.getUrl();
                // checkDownloadStatus also sets needLocalNameUpdate and localNameWithSid, which
                // the branch below consumes.
                if (checkDownloadStatus(nextSong)) {
                    if (nextSong != null && nextSong.getProgress() != 100) {
                        if (songAdapter != null) {
                            MusicFileModel musicFileModel = songAdapter.getItem(nextIndex);
                            musicFileModel.setProgress(100);
                            songAdapter.notifyItemChanged(nextIndex);
                        }
                        // A local file was found under a name the record does not hold yet, so the
                        // record is updated or created with progress 100.
                        if (needLocalNameUpdate) {
                            if (localNameWithSid)
                                nextSong.setLocalname(nextSong.getName() + "-" + nextSong.getSid());
                            else
                                nextSong.setLocalname(nextSong.getName());
                            nextSong.setProgress(100);
                            if (AgeDao.hasSong(appContext, nextUrl)) {
                                AgeDao.updateSong(appContext, nextUrl, 100, "", nextSong.getLocalname());
                            } else {
                                AgeDao.saveSong(appContext, nextSong);
                            }
                            needLocalNameUpdate = false;
                        }
                    }
                } else {
                    // Not local yet: the row is marked queued and a download is sent, and the
                    // record is saved so the polling thread also sees it.
                    startDownload(appContext, nextIndex, nextSong);
                    AgeDao.saveSong(appContext, nextSong);
                }
            }
        }
    }

    // Returns true when the song already exists as a local file.
    public boolean checkDownloadStatus(MusicFileModel fileModel) {
        // Follows the same lookup order as prepareSource but sets no playPath; its name flags are
        // read by fetchNextSong.
        String remoteUrl;
        boolean isDownloaded = false;
        if (fileModel != null) {
            String sid = fileModel.getSid();
            remoteUrl = fileModel.getUrl();
            String songName = fileModel.getName();
            List<MusicFileModel> localSongs = AgeDao.querySongsBySid(appContext, sid);
            // A stored record supplies the names to try: the stored localname, or "name-sid" when
            // that is empty, then the plain stored name.
            if (localSongs != null && localSongs.size() > 0) {
                String localNameWithSidStr = localSongs.get(0).getLocalname();
                String storedLocalName = localSongs.get(0).getName();
                if (localNameWithSidStr == null || localNameWithSidStr.equals("")) {
                    localNameWithSidStr = storedLocalName + "-" + sid;
                }

                String localFileWithSid = MusicFileUtils.getLocalPath(remoteUrl, appContext, localNameWithSidStr);
                if (localFileWithSid.length() != 0 && !localFileWithSid.contains("http:")) {
                    isDownloaded = true;
                    if (!localNameWithSidStr.equals(localSongs.get(0).getLocalname())) {
                        needLocalNameUpdate = true;
                        localNameWithSid = true;
                    }
                } else {
                    String localFileWithName = MusicFileUtils.getLocalPath(remoteUrl, appContext, storedLocalName);
                    if (localFileWithName.length() != 0 && !localFileWithName.contains("http:")) {
                        try {
                            Mp3TagReader tagReader = new Mp3TagReader(localFileWithName);
                            tagReader.parse();
                            // A plain-named file whose tag lacks this sid leaves the result false,
                            // so the next song is downloaded instead.
                            if (tagReader.getComment().contains(sid)) {
                                isDownloaded = true;
                                needLocalNameUpdate = true;
                                localNameWithSid = false;
                            }
                        } catch (Exception e) {
                            isDownloaded = true;
                            needLocalNameUpdate = true;
                            localNameWithSid = false;
                        }
                    }
                }
            } else {
                // No record: the candidates come from the model, first "name-sid" and then the
                // plain name, each checked as above.
                String localNameWithSidStr = songName + "-" + sid;
                String localFileWithSid = MusicFileUtils.getLocalPath(remoteUrl, appContext, localNameWithSidStr);
                if (localFileWithSid.length() != 0 && !localFileWithSid.contains("http:")) {
                    isDownloaded = true;
                    needLocalNameUpdate = true;
                    localNameWithSid = true;
                } else {
                    String localFileWithName = MusicFileUtils.getLocalPath(remoteUrl, appContext, songName);
                    if (localFileWithName.length() != 0 && !localFileWithName.contains("http:")) {
                        try {
                            Mp3TagReader tagReader = new Mp3TagReader(localFileWithName);
                            tagReader.parse();
                            if (tagReader.getComment().contains(sid)) {
                                isDownloaded = true;
                                needLocalNameUpdate = true;
                                localNameWithSid = false;
                            }
                        } catch (Exception e) {
                            isDownloaded = true;
                            needLocalNameUpdate = true;
                            localNameWithSid = false;
                        }
                    }
                }
            }
        }

        return isDownloaded;
    }

    /**
     * Resumes or toggles playback; unlike playCurrentSong it does not change the song.
     */
    private void startPlayback() {
        // A stopped service is restarted with playPath and the position saved in preferences, so
        // playback continues from where it was stopped.
        if (serviceStopped) {
            prefs = getSharedPreferences("music", MODE_PRIVATE);
            if (prefs != null) {
                playedTime = prefs.getInt("playmusic_current_time_system", 0);
            }

            serviceIntent = new Intent(this, MusicService.class);
            serviceIntent.setPackage("com.drabedex.android.songsfifty");
            serviceIntent.setAction("play");
            serviceIntent.putExtra("path", playPath);
            serviceIntent.putExtra("progress", playedTime);
            startService(serviceIntent);
        } else {
            // With the service running, a single toggle broadcast is sent and the service decides
            // play or pause, which is why callers flip isPlaying first.
            Intent playOrPauseIntent = new Intent();
            playOrPauseIntent.setPackage("com.drabedex.android.songsfifty");
            playOrPauseIntent.setAction("action.playorpause");
            sendBroadcast(playOrPauseIntent);
        }
        // Cleared on both paths, so the next call uses the broadcast path.
        serviceStopped = false;
    }

    /**
     * Switches to currentCatId: reloads its songs, starts songIndex, rebuilds the list, moves the
     * page marker and shows the download-all bar only for non-local categories.
     */
    private void switchCategory() {
        if (currentCatId != null && !currentCatId.equals("")) {
            // Compares with the last loaded category, so choosing the same category again does not
            // restart playback.
            if (!lastCatId.equals(currentCatId)) {
                lastCatId = currentCatId;
                loadSongs(currentCatId);
                playCurrentSong();
                updateSongList();

                if (pageFragments != null && pageFragments.size() > 0) {
                    for (int i = 1; i <= pageFragments.size(); i++) {
                        if (currentPage == i) {
                            pageFragments.get(i - 1).showSelectedIndicator(imagePosition);
                        } else {
                            pageFragments.get(i - 1).hideSelectIcons();
                        }
                    }
                }

                // The local category has nothing to download, so its bar is hidden, and an empty
                // list shows the no-music view.
                if (currentCatId.equals("本地儿歌")) {
                    if (downloadAllLayout != null) {
                        downloadAllLayout.setVisibility(View.GONE);
                    }

                    if (songList == null || songList.size() <= 0) {
                        noMusicLayout.setVisibility(View.VISIBLE);
                        songRecyclerView.setVisibility(View.GONE);
                    } else {
                        noMusicLayout.setVisibility(View.GONE);
                        songRecyclerView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (downloadAllLayout != null) {
                        downloadAllLayout.setVisibility(View.VISIBLE);
                    }
                    noMusicLayout.setVisibility(View.GONE);
                    songRecyclerView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Replaces songList with the helper's list for the category; null or empty ids, or a missing
     * helper, leave the current list untouched.
     */
    private void loadSongs(String catId) {
        if (catId != null && !catId.equals("") && musicDataHelper != null) {
            if (songList != null && songList.size() > 0) {
                songList.clear();
            }
            // Clearing before load matters when songList is the same list object the helper
            // returns.
            musicDataHelper.load(catId);
            songList = musicDataHelper.getSongs();
        }
    }

    /**
     * Inflates the settings menu and routes its four rows to SettingClickListener;
     * showSettingPopup displays it.
     */
    private void createSettingPopup() {
        View settingView = LayoutInflater.from(appContext).inflate(R.layout.set_music, null);
        settingPopup = new PopupWindow(settingView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        settingPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.music_set_background));

        downloadManagerLayout = (LinearLayout) settingView.findViewById(R.id.linearlayout_download_manager);
        timeOffLayout = (LinearLayout) settingView.findViewById(R.id.linearlayout_time_off);
        listCirculationLayout = (LinearLayout) settingView.findViewById(R.id.linearlayout_list_circulation);
        exitLayout = (LinearLayout) settingView.findViewById(R.id.linearlayout_music_exit);
        circulationIcon = (ImageView) settingView.findViewById(R.id.image_circulation_way);
        circulationText = (TextView) settingView.findViewById(R.id.text_circulation_way);

        downloadManagerLayout.setOnClickListener(new SettingClickListener());
        timeOffLayout.setOnClickListener(new SettingClickListener());
        listCirculationLayout.setOnClickListener(new SettingClickListener());
        exitLayout.setOnClickListener(new SettingClickListener());
    }

    int popupOffset = 0;

    /**
     * Drops the popup below the title bar, placed so its left edge sits 183 dp in from the bar's
     * right edge.
     */
    private void showSettingPopup() {
        if (settingPopup != null) {
            popupOffset = DensityUtil.dp2px(183, appContext);
            settingPopup.showAsDropDown(titleBarLayout, titleBarLayout.getWidth() - popupOffset, 0);
            settingPopup.setFocusable(true);
            settingPopup.setOutsideTouchable(true);
            settingPopup.update();

            // Restores the normal settings icon on dismiss, except when the sleep-timer row closed
            // it, in which case the countdown popup's own dismiss restores it.
            settingPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (!settingDismissedByUser && musicSetIcon != null) {
                        musicSetIcon.setImageResource(R.drawable.music_set);
                    }
                    settingDismissedByUser = false;
                }
            });
        }
    }

    /**
     * Set just before the settings popup is dismissed to open the countdown popup, and cleared in
     * the dismiss listener.
     */
    private boolean settingDismissedByUser = false;

    /**
     * Inflates the sleep-timer popup; every row and the dimmed background route to
     * CountDownClickListener.
     */
    private void createCountDownPopup() {
        View countDownView = LayoutInflater.from(appContext).inflate(R.layout.count_down_time, null);

        countDownPopup = new PopupWindow(countDownView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        countDownPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.popwindow_color)));

        noOpenLayout = (LinearLayout) countDownView.findViewById(R.id.linearlayout_no_open);
        minute15Layout = (LinearLayout) countDownView.findViewById(R.id.linearlayout_15_minute);
        minute30Layout = (LinearLayout) countDownView.findViewById(R.id.linearlayout_30_minute);
        minute45Layout = (LinearLayout) countDownView.findViewById(R.id.linearlayout_45_minute);
        minute60Layout = (LinearLayout) countDownView.findViewById(R.id.linearlayout_60_minute);
        okCancelLayout = (LinearLayout) countDownView.findViewById(R.id.linearlayout_music_ok_cancel);
        countDownLayout = (RelativeLayout) countDownView.findViewById(R.id.relativelayout_main_music);

        noOpenIcon = (ImageView) countDownView.findViewById(R.id.image_no_open);
        minute15Icon = (ImageView) countDownView.findViewById(R.id.image_15_minute);
        minute30Icon = (ImageView) countDownView.findViewById(R.id.image_30_minute);
        minute45Icon = (ImageView) countDownView.findViewById(R.id.image_45_minute);
        minute60Icon = (ImageView) countDownView.findViewById(R.id.image_60_minute);
        okCancelIcon = (ImageView) countDownView.findViewById(R.id.image_music_ok_cancel);

        noOpenLayout.setOnClickListener(new CountDownClickListener());
        minute15Layout.setOnClickListener(new CountDownClickListener());
        minute30Layout.setOnClickListener(new CountDownClickListener());
        minute45Layout.setOnClickListener(new CountDownClickListener());
        minute60Layout.setOnClickListener(new CountDownClickListener());
        okCancelLayout.setOnClickListener(new CountDownClickListener());
        countDownLayout.setOnClickListener(new CountDownClickListener());
    }

    /**
     * Resets the timer display to the "off" choice and hides the countdown text; used when the
     * timer is turned off or ends.
     */
    private void hideCountDownIndicators() {
        countMinuteText.setVisibility(View.GONE);
        countSecondText.setVisibility(View.GONE);
        noOpenIcon.setVisibility(View.VISIBLE);
        minute15Icon.setVisibility(View.GONE);
        minute30Icon.setVisibility(View.GONE);
        minute45Icon.setVisibility(View.GONE);
        minute60Icon.setVisibility(View.GONE);
    }

    /**
     * Cancelling drops the pending tick; the old Timer is not reused because startCountDown
     * creates a new one.
     */
    private void cancelCountDown() {
        if (countTimer != null) {
            countTimer.cancel();
        }
    }

    /**
     * Schedules one tick one second ahead; the Handler re-arms it after each tick, so the
     * countdown is a chain of single-shot tasks.
     */
    private void startCountDown() {
        countTimer = new Timer();
        countTimerTask = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread, so it hands the tick to the Handler, which
                // updates views on the main thread; arg1 carries the minutes left when the tick
                // fires.
                Message msg = countDownHandler.obtainMessage();
                msg.arg1 = countMinutes;
                countDownHandler.sendMessage(msg);
            }
        };
        countTimer.schedule(countTimerTask, 1000);
    }

    /**
     * Shows the countdown popup full screen over a dimmed background, centred on the title bar.
     */
    public void showCountDownOverlay() {
        if (countDownPopup != null) {
            countDownPopup.setWidth(WindowManager.LayoutParams.MATCH_PARENT);
            countDownPopup.setHeight(WindowManager.LayoutParams.MATCH_PARENT);
            countDownPopup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.black30)));
            countDownPopup.showAtLocation(titleBarLayout, Gravity.CENTER, 0, 0);
            countDownPopup.setFocusable(true);
            countDownPopup.setOutsideTouchable(true);
            countDownPopup.update();

            // Closing the countdown popup restores the settings icon that was left highlighted
            // when the menu handed over to it.
            countDownPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    if (musicSetIcon != null) {
                        musicSetIcon.setImageResource(R.drawable.music_set);
                    }
                }
            });
        }
    }

    /**
     * Counts down one second per tick. From 15:00 the first tick takes minutes to 14 and seconds
     * to 60-1 = 59, so the labels read "14:" and "59"; the chain ends when a tick arrives with 0
     * minutes and 0 seconds.
     */
    private Handler countDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Expiry: if stop-after-current is set, the current song finishes and playNextSong
            // stops at its end; otherwise a playing song is paused at once.
            if (msg.arg1 == 0 && countSeconds == 0) {
                cancelCountDown();

                if (stopAfterCurrent) {
                    canPlayNext = false;
                } else {
                    if (isPlaying) {
                        isPlaying = false;
                        startPlayback();
                    }
                    updatePlayButton(isPlaying);
                    hideCountDownIndicators();
                }
            } else {
                // A seconds value of 0 borrows a minute, so seconds restart from 60 and are
                // decremented to 59 below.
                if (countSeconds == 0) {
                    countMinutes -= 1;
                    if (countMinutes >= 10) {
                        countMinuteText.setText("倒计时 " + countMinutes + ":");
                    } else {
                        countMinuteText.setText("倒计时0" + countMinutes + ":");
                    }
                    countSeconds = 60;
                }

                countSeconds -= 1;
                if (countSeconds >= 10) {
                    countSecondText.setText("" + countSeconds);
                } else {
                    countSecondText.setText("0" + countSeconds);
                }

                // Each tick schedules the next, so cancelCountDown stops the chain by cancelling
                // only the pending task.
                startCountDown();
            }
        }
    };

    /**
     * Persists category, name, sid and position under the keys restorePlayState and startPlayback
     * read back; commit writes synchronously.
     */
    void savePlayState() {
        prefs = getSharedPreferences("music", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("catid", currentCatId);
        prefsEditor.putString("catid_song_name", currentCatName);
        prefsEditor.putString("sid", currentSid);
        prefsEditor.putInt("playmusic_current_time_system", playedTime);
        prefsEditor.commit();
    }

    /**
     * Runs on each drawer opening, so an adapter replaced by updateSongList gets its download and
     * item listeners again.
     */
    private void bindListListeners() {
        downloadAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDownloadAllClicked();
            }
        });

        // The download button marks the row queued, sends the download and saves the record so the
        // polling thread picks it up too.
        if (songAdapter != null)
            songAdapter.setOnDownloadClickListener(new OnDownloadClickListener<MusicFileModel>() {
                @Override
                public void onDownloadClick(View view, int position, MusicFileModel entity) {
                    startDownload(appContext, position, entity);
                    AgeDao.saveSong(appContext, entity);
                }
            });

        if (songAdapter != null) {
            // Tapping a song makes it current, plays it, moves the highlight to its sid and closes
            // the drawer.
            songAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<MusicFileModel>() {
                @Override
                public void onItemClick(View view, int viewType, int position, MusicFileModel item) {
                    songIndex = position;
                    playCurrentSong();

                    if (songAdapter != null && currentSid != null && !currentSid.equals("")) {
                        songAdapter.setSelectedSid(currentSid);
                        songAdapter.notifyDataSetChanged();
                    }

                    if (drawerLayout != null) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                    }
                }
            });
        }
    }

    /**
     * Progress -1 marks a row as queued; onDownloadAllClicked counts rows in this state as already
     * requested.
     */
    void startDownload(Context context, int position, MusicFileModel entity) {
        if (songAdapter != null) {
            MusicFileModel musicFileModel = songAdapter.getItem(position);
            musicFileModel.setProgress(-1);
            songAdapter.notifyItemChanged(position);
        }
        DownServiceMP3.sendDownloadIntent(context, position, entity.getUrl(), entity);
    }

    /**
     * Looks up the player, title bar and drawer views, then the drawer's list views; onCreate
     * calls this before initListeners and initData, which use these fields.
     */
    @Override
    protected void initViews() {
        countMinuteText = (TextView) findViewById(R.id.text_count_time_minute);
        countSecondText = (TextView) findViewById(R.id.text_count_time_second);
        progressBar = (ProgressBar) findViewById(R.id.seekbar);
        //刷新progress
        currentTimeText = (TextView) findViewById(R.id.txt_current_time);
        totalTimeText = (TextView) findViewById(R.id.txt_count_time);

        //菜单
        musicListIcon = (ImageView) findViewById(R.id.music_list);
        musicSetIcon = (ImageView) findViewById(R.id.music_set);
        titleBarLayout = (RelativeLayout) findViewById(R.id.music_titlebar);
        drawerLayout = (DrawerLayout) findViewById(R.id.music_draw);

        //左上角文字
        titleMarquee = (MarqueeText) findViewById(R.id.music_name);
        //中间viewpager
        songViewPager = (ViewPager) findViewById(R.id.viewpager_music_song);
        //下面播放暂停按钮
        playToggleIcon = (ImageView) findViewById(R.id.open_close);
        //小图标
        playPauseButton = (ImageView) findViewById(R.id.image_click_things);
        //下面页面按钮
        pageNumberLayout = (LinearLayout) findViewById(R.id.lineatlayout_page_number);
        //播放类型按钮
        playTypeIcon = (ImageView) findViewById(R.id.imageView_play_type);

        initSongListViews();
    }

    /**
     * Registers for EventBus download events, prepares the notification and receivers, locks the
     * drawer and starts the catalogue load and popups.
     */
    @Override
    protected void initData() {
        EventBus.getDefault().register(this);

        // The notification must exist before updateNotification can run; notificationShown is
        // still false on creation, so the check below does not post it yet.
        initNotification();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationShown) {
            updateNotification();
        }

        registerReceivers();

        // Locked closed, so the drawer opens only through the list button and not by swiping.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Asynchronous: playback state and pages are set up later in onTaskResult, not during
        // onCreate.
        fetchSongCatalog();
        createSettingPopup();
        createCountDownPopup();
        startBounceAnimation();
    }

    @Override
    protected void initListeners() {
        musicListIcon.setOnClickListener(this);
        musicSetIcon.setOnClickListener(this);
        playPauseButton.setOnClickListener(this);

        // Listeners are bound only when the drawer opens, because the adapter they attach to is
        // created later by updateSongList.
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                bindListListeners();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    /**
     * Starts the catalogue task with id 17 and forced refresh; its completion is routed back
     * through onTaskResult.
     */
    void fetchSongCatalog() {
        dataLoader = new MusicMenuTask(this, this, 17);
        dataLoader.setForceRefresh(true);
        dataLoader.execute();
    }

    /**
     * Restores the saved category and song and starts the service at the saved position, falling
     * back to the first song or to the first database category.
     */
    void restorePlayState() {
        prefs = getSharedPreferences("music", MODE_PRIVATE);
        if (prefs != null) {
            currentCatId = prefs.getString("catid", "");
            currentCatName = prefs.getString("catid_song_name", "");
            currentSid = prefs.getString("sid", "");
            playedTime = prefs.getInt("playmusic_current_time_system", 0);
        }

        // A saved category whose list is now empty is cleared, so the fallback block below picks a
        // category instead.
        if (currentCatId != null && !currentCatId.equals("")) {
            musicDataHelper.load(currentCatId);
            songList = musicDataHelper.getSongs();
            if (songList != null && songList.size() > 0) {
                if (currentSid != null && !currentSid.equals("")) {
                    boolean songFound = false;
                    // The loop does not stop at a match, so if a sid appears twice the last
                    // matching index wins.
                    for (int i = 0; i < songList.size(); i++) {
                        if (currentSid.equals(songList.get(i).getSid())) {
                            songIndex = i;

                            currentSong = songList.get(songIndex);
                            if (currentSong != null) {
                                currentSongUrl = currentSong.getUrl();
                                currentSongName = currentSong.getName();
                                currentSid = currentSong.getSid();
                                songFound = true;
                            }
                        }
                    }

                    // The saved song is gone from the list, so the first song plays from position
                    // 0 instead of at a position belonging to another song.
                    if (!songFound) {
                        songIndex = 0;
                        currentSong = songList.get(songIndex);
                        if (currentSong != null) {
                            currentSongUrl = currentSong.getUrl();
                            currentSongName = currentSong.getName();
                            playedTime = 0;
                            currentSid = currentSong.getSid();
                        }
                    }
                } else {
                    songIndex = 0;
                    currentSong = songList.get(songIndex);
                    if (currentSong != null) {
                        currentSongUrl = currentSong.getUrl();
                        currentSongName = currentSong.getName();
                        playedTime = 0;
                        currentSid = currentSong.getSid();
                    }
                }
            } else {
                currentCatId = "";
            }
        }

        // Index 1 is the first database category, because index 0 is the local-songs entry added
        // in loadPlayData; a non-empty catMenuList always has that index.
        if (currentCatId == null || currentCatId.equals("")) {
            currentCatId = catMenuList.get(1).getCatid();
            currentCatName = catMenuList.get(1).getCatname();
            if (musicDataHelper != null) {
                musicDataHelper.load(currentCatId);
                songList = musicDataHelper.getSongs();
                if (songList != null && songList.size() > 0) {
                    songIndex = 0;
                    currentSong = songList.get(songIndex);
                    if (currentSong != null) {
                        currentSongUrl = currentSong.getUrl();
                        currentSongName = currentSong.getName();
                        playedTime = 0;
                        currentSid = currentSong.getSid();
                    }
                }
            }
        }

        // The download-all bar is hidden for the local category and shown for the others, as in
        // switchCategory.
        if (currentCatId.equals("本地儿歌")) {
            if (downloadAllLayout != null) {
                downloadAllLayout.setVisibility(View.GONE);
            }
        } else {
            if (downloadAllLayout != null) {
                downloadAllLayout.setVisibility(View.VISIBLE);
            }
        }

        // Starts the service directly instead of through playCurrentSong, so the saved playedTime
        // is passed as the start position.
        if (currentSongUrl != null && !currentSongUrl.equals("")) {
            if (currentSong != null) {
                boolean isLocalSource = prepareSource(currentSong);
                serviceIntent = new Intent(this, MusicService.class);
                serviceIntent.setPackage("com.drabedex.android.songsfifty");
                serviceIntent.setAction("play");
                serviceIntent.putExtra("path", playPath);
                serviceIntent.putExtra("progress", playedTime);
                startService(serviceIntent);
                serviceStopped = false;
                lastCatId = currentCatId;
                // lastCatId is set first so a category broadcast for the restored category does
                // not reload and restart it.
                onSongPrepared(isLocalSource);
            }
        }
    }

    /**
     * Works out which page and slot hold the current category, builds the page dots, and creates
     * one fragment per group of three menu entries.
     */
    void buildSongPages() {
        if (catMenuList != null && catMenuList.size() > 0) {
            for (int i = 1; i <= catMenuList.size(); i++) {
                if (currentCatId.equals(catMenuList.get(i - 1).getCatid())) {
                    // Example with 1-based index i: i = 5 gives page 5/3 = 1 and slot 2, bumped to
                    // page 2; i = 6 gives page 2 and slot 0, which stays on page 2 as its third
                    // entry.
                    currentPage = i / 3;
                    imagePosition = i % 3;
                    if (imagePosition != 0) {
                        currentPage += 1;
                    }
                }
            }

            // Example: 7 menu entries give 7/3 = 2 full pages and a remainder of 1, so there are 3
            // pages and the last holds one entry.
            pageCount = catMenuList.size() / 3;
            lastPageRemainder = catMenuList.size() % 3;
            if (lastPageRemainder != 0) {
                pageCount += 1;
            }
        }

        // Dots are drawn only for more than one page, which is why the "action.page" branch
        // requires more than one dot.
        if (pageCount > 1) {
            int dotSize = DensityUtil.dp2px(7, appContext);
            pageIndex = currentPage;

            for (int i = 1; i <= pageCount; i++) {
                ImageView imageView = new ImageView(appContext);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(dotSize, dotSize);
                layoutParams.setMargins(DensityUtil.dp2px(5, appContext), 0, DensityUtil.dp2px(5, appContext), 0);
                imageView.setLayoutParams(layoutParams);
                if (i == pageIndex) {
                    imageView.setImageResource(R.drawable.white_page);
                } else {
                    imageView.setImageResource(R.drawable.gray_page);
                }
                pageIndicators.add(imageView);

                pageNumberLayout.addView(imageView);
            }
        }

        // Old fragments are dropped so the pager gets only the newly built pages.
        if (pageFragments != null && pageFragments.size() > 0) {
            pageFragments.clear();
        }

        // Entries are taken as catMenuList[(i-1)*3 + j]; the last page takes lastPageRemainder
        // entries, or all three when the division was exact.
        for (int i = 1; i <= pageCount; i++) {
            List<MusicSongMenu> pageEntries = new ArrayList<>();
            if (i == pageCount) {
                if (lastPageRemainder > 0) {
                    for (int j = 0; j < lastPageRemainder; j++) {
                        pageEntries.add(catMenuList.get(j + (i - 1) * 3));
                    }
                } else {
                    for (int j = 0; j <= 2; j++) {
                        pageEntries.add(catMenuList.get(j + (i - 1) * 3));
                    }
                }
            } else {
                for (int j = 0; j <= 2; j++) {
                    pageEntries.add(catMenuList.get(j + (i - 1) * 3));
                }
            }

            MusicSongListEntity songListEntity = new MusicSongListEntity();
            songListEntity.setFilelist(pageEntries);
            SongPageFragment fragment = new SongPageFragment();
            Bundle bundle = new Bundle();
            // Each fragment gets its entries, its own page number and the current page and slot,
            // so only the page holding the current category marks it.
            bundle.putSerializable("musicSongListEntity", songListEntity);
            bundle.putInt("benpage", i);
            bundle.putInt("currentpage", currentPage);
            bundle.putInt("imageview_position", imagePosition);
            fragment.setArguments(bundle);

            pageFragments.add(fragment);
        }

        new SongPagerAdapter(appContext, getSupportFragmentManager(), songViewPager, pageFragments);
        // currentPage is 1-based and the pager is 0-based.
        songViewPager.setCurrentItem(currentPage - 1);
    }

    /**
     * Makes songList[songIndex] current and plays it from the start; songIndex must already be a
     * valid index into songList.
     */
    void playCurrentSong() {
        if (songList != null && songList.size() > 0) {
            currentSong = songList.get(songIndex);

            if (currentSong != null) {
                currentSongUrl = currentSong.getUrl();
                currentSongName = currentSong.getName();
                currentSid = currentSong.getSid();
            }

            // Called before the service is contacted, because it sets playPath and the flags that
            // onSongPrepared uses.
            boolean isLocalSource = prepareSource(currentSong);
            // The restart intent carries no progress extra, unlike startPlayback, so a newly
            // chosen song starts from the beginning.
            if (serviceStopped) {
                serviceIntent = new Intent(this, MusicService.class);
                serviceIntent.setPackage("com.drabedex.android.songsfifty");
                serviceIntent.setAction("play");
                serviceIntent.putExtra("path", playPath);
                startService(serviceIntent);
            } else {
                // A running service gets the new path by broadcast instead of a restart.
                Intent playIntent = new Intent();
                playIntent.setPackage("com.drabedex.android.songsfifty");
                playIntent.setAction("action.playmusic");
                playIntent.putExtra("path", playPath);
                sendBroadcast(playIntent);
            }
            serviceStopped = false;

            // The bar and time label are reset at once, since the service's next played-time
            // broadcast may come later.
            progressBar.setProgress(0);
            currentTimeText.setText("00:00/");
            onSongPrepared(isLocalSource);
        }
    }

    /**
     * Counts songs not yet at 100% and either reports a running batch, asks to download the rest,
     * or says all are done.
     */
    void onDownloadAllClicked() {
        int remainingTasks = 0;
        int downloadCount = 0;
        // downloadCount includes queued rows at -1, while remainingTasks counts only 0 to 99; for
        // example, progress values 100, -1, 40 and 0 give 3 and 2.
        for (int i = 0; i < songList.size(); i++) {
            MusicFileModel item = songList.get(i);
            if (item.getProgress() < 100)
                downloadCount++;

            if (item.getProgress() < 100 && item.getProgress() >= 0)
                remainingTasks++;
        }

        // Any song counted between 0 and 99 clears the batch flag, so the dialog is offered again
        // instead of the "already downloading" toast.
        if (remainingTasks > 0)
            downloadingAll = false;

        if (downloadCount == 0)
            downloadingAll = false;

        if (downloadingAll) {
            Toast.makeText(this.appContext, "正在下载歌曲中。", Toast.LENGTH_SHORT).show();
        } else {
            if (downloadCount > 0) {
                new AlertDialog.Builder(this.appContext).setTitle("下载").setMessage("将下载" + downloadCount + "首歌曲")
                        .setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirmed songs are marked queued on screen at once; ResetDownloadThread
                        // then stores the same -1 progress in the database.
                        if (songList != null && songList.size() > 0) {
                            for (int i = 0; i < songList.size(); i++) {
                                if (songList.get(i).getProgress() != 100) {
                                    if (songAdapter != null) {
                                        MusicFileModel musicFileModel = songAdapter.getItem(i);
                                        musicFileModel.setProgress(-1);
                                    }
                                }
                            }

                            if (songAdapter != null) {
                                songAdapter.notifyDataSetChanged();
                            }

                            downloadingAll = true;
                        }

                        // The database writes run off the main thread, and that thread ends by
                        // asking the handler to restart the polling loop.
                        new ResetDownloadThread().start();
                    }
                }).setCancelable(true).create().show();
            } else {
                Toast.makeText(this.appContext, "你已经下载完所有的歌曲", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Stores progress -1 for every unfinished song, then sends 125 so downloadHandler resets the
     * wait flags and restarts DownloadLoopThread.
     */
    private class ResetDownloadThread extends Thread {
        public void run() {
            try {
                if (songList != null && songList.size() > 0) {
                    for (int i = 0; i < songList.size(); i++) {
                        MusicFileModel downloadingSong = songList.get(i);
                        // Finished songs are skipped, so their records keep progress 100.
                        if (downloadingSong.getProgress() != 100) {
                            downloadingSong.setProgress(-1);
                            AgeDao.saveSong(appContext, downloadingSong);
                        }
                    }
                }

                downloadHandler.sendEmptyMessage(125);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proxy callback for the current song's stream: updates its visible row, saves the record at
     * 100% and then prefetches the next song.
     */
    @Override
    public void onCacheAvailable(File file, String url, int percentsAvailable) {
        // Percentages for any other URL are ignored, which matters because the proxy may still
        // report on the previous song.
        if (!url.equals(currentSongUrl))
            return;
        // Only a visible row is updated; an off-screen row shows its state from the adapter once
        // rebound.
        SongViewHolder songViewHolder = getHolderAt(songIndex);
        if (songViewHolder != null) {
            if (percentsAvailable < 100) {
                songViewHolder.setVisibility(R.id.image_download_state, View.GONE);
                songViewHolder.setVisibility(R.id.image_music_download_finish, View.GONE);
                TextView downloadProgressText = (TextView) songViewHolder.getView(R.id.text_download_process);
                downloadProgressText.setVisibility(View.VISIBLE);
                downloadProgressText.setText(percentsAvailable + "%");
            } else {
                songViewHolder.setVisibility(R.id.image_download_state, View.GONE);
                songViewHolder.setVisibility(R.id.text_download_process, View.GONE);
                songViewHolder.setVisibility(R.id.image_music_download_finish, View.VISIBLE);
            }
        }

        // The progress check means the record is written once, even if 100% is reported again.
        if (percentsAvailable == 100 && currentSong != null && currentSong.getProgress() != 100) {
            currentSong.setProgress(100);
            // Uses the flag set by prepareSource: a clash with another song's plain-named file
            // stores the copy as "name-sid".
            if (nameTakenByOtherSong) {
                currentSong.setLocalname(currentSong.getName() + "-" + currentSong.getSid());
            } else {
                currentSong.setLocalname(currentSong.getName());
            }

            if (AgeDao.hasSong(appContext, currentSongUrl)) {
                AgeDao.updateSong(appContext, currentSongUrl, 100, "", currentSong.getLocalname());
            } else {
                AgeDao.saveSong(appContext, currentSong);
            }
        }

        // Once the stream is fully cached, the song is removed from the download manager's queue
        // so it is not downloaded again, and the next song is prefetched.
        if (percentsAvailable == 100) {
            if (currentSong.getUrl() != null && !currentSong.getUrl().equals("")) {
                DownloadManager.getInstance().removeDownload(currentSong.getUrl());
            }
            fetchNextSong();
        }
    }

    /**
     * Routes the title-bar settings and list buttons and the play/pause button registered in
     * initListeners.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.music_set:
                musicSetIcon.setImageResource(R.drawable.music_set_true);
                showSettingPopup();
                break;
            case R.id.music_list:
                // Toggles the drawer by hand, because the lock set in initData disables opening it
                // by swipe.
                drawerOpened = !drawerLayout.isDrawerOpen(Gravity.LEFT);
                if (drawerOpened) {
                    if (drawerLayout != null) {
                        drawerLayout.openDrawer(Gravity.LEFT);
                        drawerOpened = false;
                    }
                } else {
                    if (drawerLayout != null) {
                        drawerLayout.closeDrawer(Gravity.LEFT);
                        drawerOpened = true;
                    }
                }
                break;
            // The play button toggles the same way as the notification's play action.
            case R.id.image_click_things:
                if (isPlaying) {
                    isPlaying = false;
                } else {
                    isPlaying = true;
                }
                updatePlayButton(isPlaying);
                startPlayback();
                break;
        }
    }

    /**
     * Syncs the bounce animation, play image and notification with the given state; animator pause
     * and resume exist only from API 19, so older devices change just the image.
     */
    private void updatePlayButton(boolean playing) {
        if (playing) {
            if (bounceAnimator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bounceAnimator.resume();
                }
                playToggleIcon.setImageResource(R.drawable.music_play_image);
            }
        } else {
            if (bounceAnimator != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    bounceAnimator.pause();
                }
                playToggleIcon.setImageResource(R.drawable.music_pause_image);
            }
        }

        if (notificationShown) {
            updateNotification();
        }
    }

    /**
     * Order matters: appContext and musicDataHelper must be set before initData starts the work
     * that ends in restorePlayState and loadSongs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music);

        appContext = this;
        musicDataHelper = new SongListLoader(appContext);

        initViews();
        initListeners();
        initData();

        // Starts the download poller; it stops itself after two empty polls and is restarted
        // through downloadHandler.
        new DownloadLoopThread().start();

        // Call state drives the pause-and-resume logic in phoneStateListener; it is unregistered
        // in onDestroy.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Saves state before the service is stopped so the next screen can resume, then removes the
     * receivers, notification, proxy and phone listeners and EventBus registration.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        savePlayState();
        unregisterReceiver(playerReceiver);
        // Stopping the service is also what makes a later play request restart it via
        // serviceStopped.
        if (serviceIntent != null) {
            stopService(serviceIntent);
            serviceStopped = true;
        }

        // The notification id is fixed, so this removes the one this screen posted.
        notificationManager.cancel(notificationId);

        MyApplication.getProxy(this).unregisterCacheListener(this);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        // The timer's thread ends with the screen, and so does the 2 s window.
        pageTimer.cancel();
        firstBackPressed = false;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Static, so it is shared by every instance of this screen; onDestroy resets it so a new
     * screen does not start inside an old 2 s window.
     */
    private static Boolean firstBackPressed = false;
    Timer pageTimer = new Timer();

    /**
     * First back press shows a toast and opens a 2 s window; a second press inside it finishes the
     * screen. Repeats from a held key are ignored.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (!firstBackPressed) {
                firstBackPressed = true;
                Toast.makeText(this, "再按一次退出MP3播放页面", Toast.LENGTH_SHORT).show();
                // A TimerTask runs only once, so each first press schedules a new one that ends
                // the 2 s window.
                pageTimer.schedule(new TimerTask() {
                    public void run() {
                        firstBackPressed = false;
                    }
                }, 2000L);
            } else {
                finish();
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * EventBus delivers on the main thread, so rows and dialogs can be changed directly; only
     * events whose tag parses to 2 are handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showDownProgress(MusicFileModelEvent fileEvent) {
        // parseInt throws on a non-numeric tag, so senders must always set a numeric tag.
        if (Integer.parseInt(fileEvent.getTag()) != 2)
            return;

        String actionName = fileEvent.getMsg();
        if (actionName != null && !TextUtils.isEmpty(actionName)) {
            MusicFileModel entity = fileEvent.getFileModel();
            if (entity == null)
                return;

            Log.w("======showDownProgress=", "" + entity.getProgress());
            // A deleted file sets progress to 0 in both the adapter item and songList, and shows
            // the download button again on a visible row.
            if (actionName.equals("DELETE_SONG")) {
                int listSize = songList.size();
                for (int i = 0; i < listSize; i++) {
                    if (entity.getUrl().equals(songList.get(i).getUrl())) {
                        if (songAdapter != null) {
                            MusicFileModel musicFileModel = songAdapter.getItem(i);
                            musicFileModel.setProgress(0);
                            songAdapter.notifyItemChanged(i);
                        }
                        songList.get(i).setProgress(0);
                        SongViewHolder songViewHolder = getHolderAt(i);
                        if (songViewHolder != null) {
                            songViewHolder.setVisibility(R.id.image_music_download_finish, View.GONE);
                            songViewHolder.setVisibility(R.id.image_download_state, View.VISIBLE);
                            songViewHolder.setVisibility(R.id.text_download_process, View.GONE);
                        }
                    }
                }
            } else if (actionName.equals("ACTION_ALERT_SHOW")) {
                // Asks whether to allow downloads over mobile data; accepting turns the setting on
                // and sends the download again for the song with this URL.
                final String targetUrl = entity.getUrl();
                final AlertDialog alertDialog = new AlertDialog.Builder(appContext, R.style.dialogTheme).create();
                alertDialog.show();
                alertDialog.getWindow().setContentView(R.layout.box_pop);
                ((TextView) alertDialog.getWindow().findViewById(R.id.txt_2)).setText("是否开启2G/3G/4G网络下载");
                alertDialog.getWindow().findViewById(R.id.btn_ok_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The preference is saved before the retry so the resent download sees it.
                        AppUtils.setDownOn(appContext);
                        try {
                            int listSize = songList.size();
                            for (int i = 0; i < listSize; i++) {
                                MusicFileModel musicFileModel = songList.get(i);
                                if (musicFileModel.getUrl().equals(targetUrl)) {
                                    DownServiceMP3.sendDownloadIntent(appContext, i, musicFileModel.getUrl(), musicFileModel);
                                }
                            }
                        } catch (Exception exception) {
                        }
                        alertDialog.dismiss();
                    }
                });
                alertDialog.getWindow().findViewById(R.id.btn_no_iv).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                    }
                });


            } else if (actionName.equals("ACTION_DOWNLOAD_BROAD_CAST")) {
                // Status updates from the download service are applied to the songList entry with
                // the same URL and, when visible, to its row.
                int listSize = songList.size();

                for (int i = 0; i < listSize; i++) {
                    try {
                        MusicFileModel musicFileModel = songList.get(i);
                        SongViewHolder songViewHolder = getHolderAt(i);
                        if (entity.getUrl().equals(musicFileModel.getUrl())) {
                            switch (entity.getStatus()) {
                                case 1:
                                    musicFileModel.setStatus(1);
                                    break;

                                // Status 3 copies progress and per-size text and shows the
                                // percentage on the row.
                                case 3:
                                    musicFileModel.setStatus(3);
                                    musicFileModel.setProgress(entity.getProgress());
                                    musicFileModel.setDownloadPerSize(entity.getDownloadPerSize());
                                    if (songViewHolder != null) {
                                        songViewHolder.setVisibility(R.id.image_download_state, View.GONE);
                                        songViewHolder.setVisibility(R.id.image_music_download_finish, View.GONE);
                                        TextView downloadProgressText = (TextView) songViewHolder.getView(R.id.text_download_process);
                                        downloadProgressText.setVisibility(View.VISIBLE);
                                        downloadProgressText.setText(musicFileModel.getProgress() + "%");
                                    }
                                    break;

                                case 4:
                                    musicFileModel.setStatus(4);
                                    break;

                                // Status 5 clears the size text and shows the error label in place
                                // of the percentage.
                                case 5:
                                    musicFileModel.setStatus(5);
                                    musicFileModel.setDownloadPerSize("");
                                    if (songViewHolder != null) {
                                        songViewHolder.setVisibility(R.id.image_download_state, View.GONE);
                                        songViewHolder.setVisibility(R.id.image_music_download_finish, View.GONE);
                                        TextView downloadProgressText = (TextView) songViewHolder.getView(R.id.text_download_process);
                                        downloadProgressText.setVisibility(View.VISIBLE);
                                        downloadProgressText.setText("错误");
                                    }
                                    break;

                                // Status 6 copies the final progress and shows the finished icon.
                                case 6:
                                    musicFileModel.setStatus(6);
                                    musicFileModel.setProgress(entity.getProgress());
                                    musicFileModel.setDownloadPerSize(entity.getDownloadPerSize());
                                    if (songViewHolder != null) {
                                        songViewHolder.setVisibility(R.id.text_download_process, View.GONE);
                                        songViewHolder.setVisibility(R.id.image_download_state, View.GONE);
                                        songViewHolder.setVisibility(R.id.image_music_download_finish, View.VISIBLE);
                                    }
                                    break;
                            }
                        }
                    } catch (Exception exception) {
                    }
                }
            }
        }
    }

    /**
     * Handles the four settings rows; each closes the settings popup, and the timer row first sets
     * the flag that keeps the icon highlighted.
     */
    public class SettingClickListener implements View.OnClickListener {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.linearlayout_download_manager:
                    settingPopup.dismiss();
                    Intent downloadIntent = new Intent(MusicActivity.this, MusicDownloadManagerActivity.class);
                    startActivity(downloadIntent);
                    break;

                case R.id.linearlayout_time_off:
                    // Flag set before dismiss so the settings popup's dismiss listener leaves the
                    // icon alone while the countdown popup opens.
                    settingDismissedByUser = true;
                    showCountDownOverlay();
                    settingPopup.dismiss();
                    break;

                // Switches between list loop and single loop, updating the popup row, the player
                // icon and a toast; playNextSong reads loopSingle.
                case R.id.linearlayout_list_circulation:
                    Toast modeToast;
                    if (loopSingle) {
                        circulationIcon.setImageResource(R.drawable.circulation_list);
                        circulationText.setText("列表循环");
                        playTypeIcon.setImageResource(R.drawable.list_circulation_music);
                        modeToast = Toast.makeText(getApplicationContext(), "已切换到列表循环", Toast.LENGTH_SHORT);
                        loopSingle = false;
                    } else {
                        circulationIcon.setImageResource(R.drawable.circulation_single);
                        circulationText.setText("单曲循环");
                        playTypeIcon.setImageResource(R.drawable.single_circulation_music);
                        modeToast = Toast.makeText(getApplicationContext(), "已切换到单曲循环", Toast.LENGTH_SHORT);
                        loopSingle = true;
                    }

                    modeToast.setGravity(Gravity.TOP, 0, 150);
                    modeToast.show();
                    settingPopup.dismiss();
                    break;

                // Finishing the screen runs onDestroy, which saves state and stops the service.
                case R.id.linearlayout_music_exit:
                    settingPopup.dismiss();
                    finish();
                    break;
            }
        }
    }

    /**
     * Poller that every 10 s sends up to 10 unfinished downloads (isWait 0, ordered by _id) to the
     * download service and marks them isWait 1.
     */
    private class DownloadLoopThread extends Thread {
        public void run() {
            try {
                while (keepDownloadLoop) {
                    // On the first pass after a start or restart, every unfinished record is
                    // marked isWait 0, so downloads left marked from earlier runs are queued
                    // again.
                    if (needResetDownloads) {
                        List<MusicFileModel> pendingSongs = MusicDbHelper.queryOrdered(appContext, "  progress < 100 ", " updateTime desc ");
                        if (pendingSongs != null && pendingSongs.size() > 0) {
                            for (int i = 0; i < pendingSongs.size(); i++) {
                                AgeDao.updateWaitState(appContext, pendingSongs.get(i).getUrl(), 0);
                            }
                        }
                        needResetDownloads = false;
                    }

                    if (pendingDownloads.size() > 0) {
                        pendingDownloads.clear();
                    }

                    // Only records not yet handed over are fetched, so songs sent in earlier
                    // passes are not sent again.
                    pendingDownloads = MusicDbHelper.queryOrdered(appContext, "  progress < 100 and  isWait = 0 ", " _id ");
                    if (pendingDownloads.size() > 0) {
                        // Sends at most 10 per pass; for example, 25 pending records take three
                        // passes, 30 s apart.
                        if (pendingDownloads.size() > 10) {
                            int maxIndex = 10;
                            for (int i = 0; i < maxIndex; i++) {
                                MusicFileModel musicFileModel = pendingDownloads.get(i);
                                DownServiceMP3.sendDownloadIntent(appContext, i, musicFileModel.getUrl(), musicFileModel);
                                AgeDao.updateWaitState(appContext, musicFileModel.getUrl(), 1);
                            }
                        } else {
                            int listSize = pendingDownloads.size();
                            for (int i = 0; i < listSize; i++) {
                                MusicFileModel musicFileModel = pendingDownloads.get(i);
                                DownServiceMP3.sendDownloadIntent(appContext, i, musicFileModel.getUrl(), musicFileModel);
                                AgeDao.updateWaitState(appContext, musicFileModel.getUrl(), 1);
                            }
                        }
                    } else if (pendingDownloads.size() == 0) {
                        // An empty poll is reported to the handler, which stops the loop after the
                        // second one.
                        downloadHandler.sendEmptyMessage(124);
                    }

                    // The loop condition is checked only after this sleep, so the thread ends up
                    // to 10 s after keepDownloadLoop is cleared.
                    sleep(10000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Shared between DownloadLoopThread and downloadHandler: the thread reads the two flags, and
     * the handler clears or sets them and can start a new thread.
     */
    List<MusicFileModel> pendingDownloads = new ArrayList<>();
    boolean keepDownloadLoop = true;
    boolean needResetDownloads = true;
    Handler downloadHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 124 counts empty polls; the second one clears keepDownloadLoop, ending the poller
            // until 125 restarts it.
            if (msg.what == 124) {
                loadRetryCount += 1;
                if (loadRetryCount == 2) {
                    keepDownloadLoop = false;
                }
            } else if (msg.what == 125) {
                // 125 comes from ResetDownloadThread: it re-marks all unfinished records, starts a
                // fresh poller and resets the empty-poll count.
                needResetDownloads = true;
                keepDownloadLoop = true;
                new DownloadLoopThread().start();
                loadRetryCount = 0;
            }
        }
    };
    /**
     * Counts empty polls and is reset to 0 each time the poller is restarted.
     */
    int loadRetryCount = 0;

    /**
     * Handles the sleep-timer popup: a background tap closes it, "off" cancels, the minute rows
     * restart the countdown, and the stop-after-current row toggles only its flag.
     */
    public class CountDownClickListener implements View.OnClickListener {
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.relativelayout_main_music:
                    countDownPopup.dismiss();
                    break;

                // Turning the timer off also cancels the pending tick, so no further handler
                // messages change the display.
                case R.id.linearlayout_no_open:
                    hideCountDownIndicators();
                    toast = Toast.makeText(appContext, "倒计时已关闭", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 150);
                    toast.show();
                    countDownPopup.dismiss();
                    cancelCountDown();
                    break;

                // Each minute row shows its mark and the countdown text, cancels any running chain
                // and starts from the chosen minutes with seconds at 0.
                case R.id.linearlayout_15_minute:
                    noOpenIcon.setVisibility(View.GONE);
                    minute15Icon.setVisibility(View.VISIBLE);
                    minute30Icon.setVisibility(View.GONE);
                    minute45Icon.setVisibility(View.GONE);
                    minute60Icon.setVisibility(View.GONE);
                    countMinuteText.setVisibility(View.VISIBLE);
                    countSecondText.setVisibility(View.VISIBLE);

                    toast = Toast.makeText(appContext, "15钟后，停止播放音乐", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 150);
                    toast.show();

                    countDownPopup.dismiss();
                    cancelCountDown();
                    // With seconds at 0 the first tick borrows a minute, so 15 shows 14:59 after
                    // one second.
                    countMinutes = 15;
                    countSeconds = 0;
                    startCountDown();
                    break;

                case R.id.linearlayout_30_minute:
                    noOpenIcon.setVisibility(View.GONE);
                    minute15Icon.setVisibility(View.GONE);
                    minute30Icon.setVisibility(View.VISIBLE);
                    minute45Icon.setVisibility(View.GONE);
                    minute60Icon.setVisibility(View.GONE);
                    countMinuteText.setVisibility(View.VISIBLE);
                    countSecondText.setVisibility(View.VISIBLE);

                    toast = Toast.makeText(appContext, "30分钟后，停止播放音乐", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 150);
                    toast.show();

                    countDownPopup.dismiss();
                    cancelCountDown();
                    countMinutes = 30;
                    countSeconds = 0;
                    startCountDown();
                    break;

                case R.id.linearlayout_45_minute:
                    noOpenIcon.setVisibility(View.GONE);
                    minute15Icon.setVisibility(View.GONE);
                    minute30Icon.setVisibility(View.GONE);
                    minute45Icon.setVisibility(View.VISIBLE);
                    minute60Icon.setVisibility(View.GONE);
                    countMinuteText.setVisibility(View.VISIBLE);
                    countSecondText.setVisibility(View.VISIBLE);

                    toast = Toast.makeText(appContext, "45分钟后，停止播放音乐", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 150);
                    toast.show();

                    countDownPopup.dismiss();
                    cancelCountDown();
                    countMinutes = 45;
                    countSeconds = 0;
                    startCountDown();
                    break;

                case R.id.linearlayout_60_minute:
                    noOpenIcon.setVisibility(View.GONE);
                    minute15Icon.setVisibility(View.GONE);
                    minute30Icon.setVisibility(View.GONE);
                    minute45Icon.setVisibility(View.GONE);
                    minute60Icon.setVisibility(View.VISIBLE);
                    countMinuteText.setVisibility(View.VISIBLE);
                    countSecondText.setVisibility(View.VISIBLE);

                    toast = Toast.makeText(appContext, "60分钟后，停止播放音乐", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP, 0, 150);
                    toast.show();

                    countDownPopup.dismiss();
                    cancelCountDown();
                    countMinutes = 60;
                    countSeconds = 0;
                    startCountDown();
                    break;

                // Toggles only stopAfterCurrent and its icon; the popup stays open, and the flag
                // takes effect when the countdown expires.
                case R.id.linearlayout_music_ok_cancel:
                    if (stopAfterCurrent) {
                        stopAfterCurrent = false;
                        okCancelIcon.setImageResource(R.drawable.cancel_show_play);
                    } else {
                        stopAfterCurrent = true;
                        okCancelIcon.setImageResource(R.drawable.ok_show_play);
                    }
                    break;
            }
        }
    }
}
