/*
 * Runs a one-time migration from an older song database to a new schema, then hands off to the
 * home screen. After a 200 ms delay, initData opens the database through DBHelper with an upgrade
 * listener. When the old version is not 4, that listener renames downloaded mp4 files, collects
 * songs from old play records of types 2, 6 and 3 into three lists, drops the old tables and
 * creates the new ones. It then starts ServiceSongData, and showSongData, subscribed on the
 * default EventBus, either offers a retry or calls finishUpdate. finishUpdate matches each
 * collected song to a row in the new table by title and category name, renames files, updates play
 * records, stores the upgrade flag and opens MainActivity.
 */
package com.drabedex.android.songsfifty;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.DBHelper;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.common.SongRecordUtils;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.BaseEvent;
import com.drabedex.android.songsfifty.domain.PlayEntity;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.down.ServiceSongData;
import com.drabedex.android.songsfifty.homepage.view.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MyUpdateActivity extends BaseActivity {
    /**
     * userDownloadNameText shows loading or failure text; resetDownloadText is the retry link,
     * which is hidden until showSongData reports a failure.
     */
    TextView userDownloadNameText,resetDownloadText;
    Context context;
    /**
     * Filled from the package info in initData; it stays 0 if the lookup throws.
     */
    private int versionCode = 0;
    //升级已经下载好的歌曲
    List<SongEntity> downloadedSongs = new ArrayList<SongEntity>();
    /**
     * The three lists are filled inside the upgrade callback from old play records with playtype 2
     * (downloadedSongs), 6 and 3. Each song carries its old category name, and finishUpdate later
     * reads the lists to find the matching rows in the new table.
     */
    List<SongEntity> downloadedSongs6 = new ArrayList<SongEntity>();
    List<SongEntity> downloadedSongs3 = new ArrayList<SongEntity>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_my_update);
        context = this;
        // Registration happens before initData, so the subscriber is in place before
        // ServiceSongData is started from the delayed task.
        EventBus.getDefault().register(this);
        initViews();
        initData();
        initListeners();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this); //注销eventbus
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /*
         * 屏蔽返回键
         */
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            // Only the first press of back is consumed, so back does not close this screen;
            // auto-repeat events from a held key (repeat count above 0) reach the default handler.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void initViews() {
        userDownloadNameText = (TextView) findViewById(R.id.user_download_name_text);
        resetDownloadText = (TextView) findViewById(R.id.reset_download);
    }

    @Override
    protected void initData() {
        // Resets the stored "main_data" integer to 0 before any migration work starts.
        AppUtils.saveInt(this, 0, "main_data");
        try {
            versionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The Handler is created in onCreate on the main thread, so the whole migration also runs
        // on that thread 200 ms later, after onCreate has returned and the layout can be drawn.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                System.out.println("============11=======");
                // The listener receives the open database and its old and new version numbers; all
                // schema and data migration happens in its body.
                DBHelper.open(context, new DBHelper.UpgradeListener() {

                    @Override
                    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                        System.out.println(oldVersion+"==========DBHelper=1========"+newVersion);
                        // From version 4 nothing is moved: only the four music* tables are added,
                        // and "if not exists" makes a repeat run harmless. Every other old version
                        // takes the full migration below.
                        if (oldVersion == 4) {

                            db.execSQL("create table if not exists musicversion(_id integer primary key autoincrement, catid text, parentid text, catname text, introduction text, catpic text, android_version text, android_downurl text, ios_version text, ios_downurl text, pc_version text, pc_downurl text, isapp text, islast text, listorder text, softname text, notes text, ads text, ads_interval text, ads_baidu  text, ads_baidux  text, ads_qq text, ads_1 text, ads_2 text, ads_3 text, ads_note text, ads_kaiping text, ads_kaiping_link text, ads_ver text, list_ver text)");
                            db.execSQL("create table if not exists musicFilemodel(_id integer primary key autoincrement, fileid integer, url text, localname text, name text, img text, catName text, conid integer, catid integer,progress integer,isPaused integer,isWait integer,updateTime text,status integer,downloadPerSize text,states integer,song_type integer,sid text,count_time text)");
                            db.execSQL("create table if not exists musicSinglist(_id integer primary key autoincrement, conid text, title text, playurl text, sid text,  catid text, intro text, pic_s text, pic_b text, playurl_h text, star integer, pic_sh text, pic_bh text, create_time text, update_time text, hits text)");
                            db.execSQL("create table if not exists musicSonglist(_id integer primary key autoincrement, parentid text, catid text, catname text,introduction text,  ads text, catpic text, orders integer)");
                        } else {
                            //先取出旧表中的歌曲，重命名已下载的文件
                            List<SongEntity> songTotal = querySongs("com_drabedex_android_songsfifty_domain_SongEntity", db);
                            // With no rows in the old song table, the rename pass is skipped.
                            if (songTotal != null && songTotal.size() > 0) {

                                for (SongEntity song : songTotal) {
                                    String localPath = AppUtils.getLocalPath(song, context);
                                    if(localPath.length()>0&&!localPath.contains("http://")){
                                        //没有下载时本地路径为初始路径
                                        if (localPath.length() > 0&&localPath.contains(".mp4")) {
                                            // A file is renamed only while its current name still
                                            // appears in the song's playurl, which leaves files
                                            // that already carry a different name alone.
                                            if(song.getPlayurl().contains(AppUtils.getFileName(localPath))){
                                                String dir="";
                                                if(localPath != null && !localPath.equals("")){
                                                    // Keeps everything up to and including the last
                                                    // slash: "/sdcard/songs/a.mp4" gives
                                                    // "/sdcard/songs/". A path with no slash gives index
                                                    // -1 and an empty dir.
                                                    int index= localPath.lastIndexOf("/");
                                                    dir=localPath.substring(0,index+1);
                                                }
                                                // The new name is AppUtils.urlToName of the playurl
                                                // plus ".mp4", in the same directory as the old
                                                // file.
                                                String newPath=dir+AppUtils.urlToName(song.getPlayurl())+".mp4";
                                                //重命名
                                                File fromFile = new File(localPath);
                                                File toFile = new File(newPath);
                                                // If the rename fails, the file keeps its old name
                                                // and the loop goes on with the next song.
                                                fromFile.renameTo(toFile);
                                            }
                                        }
                                    }
                                }
                            }

                            // For each type-2 play record, every song with the same conid is
                            // looked up, along with the category rows for the play's catid. A song
                            // is kept only if at least one category row exists.
                            List<PlayEntity> playList = queryPlays("com_drabedex_android_songsfifty_domain_PlayEntity", "2", db);
                            if (playList != null && playList.size() > 0) {
                                for (PlayEntity play : playList) {
                                    //获取库表中该conid的歌曲
                                    List<SongEntity> songList = querySongsByConid("com_drabedex_android_songsfifty_domain_SongEntity",db,play.getConid());
                                    if (songList != null && songList.size() > 0) {
                                        for (SongEntity song : songList) {
                                            //获取库表中该catid的分类
                                            List<AgeEntity> ageList = queryAges("com_drabedex_android_songsfifty_domain_AgeEntity", db, play.getCatid());
                                            if (ageList != null && ageList.size() > 0) {
                                                // The first category row supplies catName;
                                                // finishUpdate matches on title plus this catName,
                                                // so a song without a category can never be matched
                                                // later.
                                                song.setCatName(ageList.get(0).getCatname());
                                                downloadedSongs.add(song);
                                            }
                                        }
                                    }
                                }
                            }

                            // Same collection as above for play records of type 6, into
                            // downloadedSongs6.
                            List<PlayEntity> playList6 = queryPlays("com_drabedex_android_songsfifty_domain_PlayEntity", "6", db);
                            if (playList6 != null && playList6.size() > 0) {
                                for (PlayEntity play : playList6) {
                                    //获取库表中该conid的歌曲
                                    List<SongEntity> songList = querySongsByConid("com_drabedex_android_songsfifty_domain_SongEntity",db,play.getConid());
                                    if (songList != null && songList.size() > 0) {
                                        for (SongEntity song : songList) {
                                            //获取库表中该catid的分类
                                            List<AgeEntity> ageList = queryAges("com_drabedex_android_songsfifty_domain_AgeEntity", db, play.getCatid());
                                            if (ageList != null && ageList.size() > 0) {
                                                song.setCatName(ageList.get(0).getCatname());
                                                downloadedSongs6.add(song);
                                            }
                                        }
                                    }
                                }
                            }

                            // Same collection for play records of type 3, into downloadedSongs3.
                            List<PlayEntity> playList3 = queryPlays("com_drabedex_android_songsfifty_domain_PlayEntity", "3", db);
                            if (playList3 != null && playList3.size() > 0) {
                                for (PlayEntity play : playList3) {
                                    //获取库表中该conid的歌曲
                                    List<SongEntity> songList = querySongsByConid("com_drabedex_android_songsfifty_domain_SongEntity",db,play.getConid());
                                    if (songList != null && songList.size() > 0) {
                                        for (SongEntity song : songList) {
                                            //获取库表中该catid的分类
                                            List<AgeEntity> ageList = queryAges("com_drabedex_android_songsfifty_domain_AgeEntity", db, play.getCatid());
                                            if (ageList != null && ageList.size() > 0) {
                                                song.setCatName(ageList.get(0).getCatname());
                                                downloadedSongs3.add(song);
                                            }
                                        }
                                    }
                                }
                            }
                            // 删除旧的库表, 创建新的库表
                            db.execSQL("DROP TABLE com_drabedex_android_songsfifty_domain_PlayEntity");
                            // Every read from the old tables must finish before these drops,
                            // because nothing can be queried from them afterwards. DROP TABLE has
                            // no "if exists", so a missing old table makes execSQL throw here.
                            db.execSQL("DROP TABLE com_drabedex_android_songsfifty_domain_AgeEntity");
                            db.execSQL("DROP TABLE com_drabedex_android_songsfifty_domain_SongEntity");
                            db.execSQL("DROP TABLE com_drabedex_android_songsfifty_domain_ClientVersion");

                            // The replacement tables come from DBHelper's SQL constants; they
                            // start empty and are filled by ServiceSongData.
                            db.execSQL(DBHelper.songTableSql);
                            db.execSQL(DBHelper.ageTableSql);
                            db.execSQL(DBHelper.fileModelTableSql);
                            db.execSQL(DBHelper.versionTableSql);
                            db.execSQL(DBHelper.playRecordTableSql);


                            // The same four music* tables as in the version-4 branch are created
                            // here, so both paths end with them present.
                            db.execSQL("create table if not exists musicversion(_id integer primary key autoincrement, catid text, parentid text, catname text, introduction text, catpic text, android_version text, android_downurl text, ios_version text, ios_downurl text, pc_version text, pc_downurl text, isapp text, islast text, listorder text, softname text, notes text, ads text, ads_interval text, ads_baidu  text, ads_baidux  text, ads_qq text, ads_1 text, ads_2 text, ads_3 text, ads_note text, ads_kaiping text, ads_kaiping_link text, ads_ver text, list_ver text)");
                            db.execSQL("create table if not exists musicFilemodel(_id integer primary key autoincrement, fileid integer, url text, localname text, name text, img text, catName text, conid integer, catid integer,progress integer,isPaused integer,isWait integer,updateTime text,status integer,downloadPerSize text,states integer,song_type integer,sid text,count_time text)");
                            db.execSQL("create table if not exists musicSinglist(_id integer primary key autoincrement, conid text, title text, playurl text, sid text,  catid text, intro text, pic_s text, pic_b text, playurl_h text, star integer, pic_sh text, pic_bh text, create_time text, update_time text, hits text)");
                            db.execSQL("create table if not exists musicSonglist(_id integer primary key autoincrement, parentid text, catid text, catname text,introduction text,  ads text, catpic text, orders integer)");
                            System.out.println("=================已经下载的文件==="+downloadedSongs.size());
                        }
                    }
                });
                // After the database is open, an empty version is stored through AgeDao and
                // ServiceSongData is started. Its results arrive at showSongData as BaseEvent
                // posts.
                AgeDao.saveVersion(context,"");
                startService(new Intent(context,ServiceSongData.class));
            }
        }, 200);
    }



    // 查询歌曲列表
    List<SongEntity> querySongs(String tb, SQLiteDatabase db) {
        // Reads every row, newest conid first, into SongEntity objects; star is read as a string.
        // getColumnIndex gives -1 for a missing column, and the cursor getter then throws. The
        // catch ends the loop, and the rows read so far are returned. The cursor is always closed
        // in finally, but a failure of db.query itself is outside the try and propagates.
        Cursor c = db.query(tb, null, null, null, null, null, " conid desc");
        List<SongEntity> songlist = new ArrayList<SongEntity>();
        try {
            while (c.moveToNext()) {
                SongEntity se = new SongEntity();
                int _conid = c.getColumnIndex("conid");
                int _catid = c.getColumnIndex("catid");
                int _title = c.getColumnIndex("title");
                int _playurl = c.getColumnIndex("playurl");
                int _playurl_h = c.getColumnIndex("playurl_h");
                int _pic_b = c.getColumnIndex("pic_b");
                int _pic_s = c.getColumnIndex("pic_s");
                int _star = c.getColumnIndex("star");
                se.setConid(c.getInt(_conid));
                se.setTitle(c.getString(_title));
                se.setCatid(c.getInt(_catid));
                se.setPlayurl(c.getString(_playurl));
                se.setPlayurl_h(c.getString(_playurl_h));
                se.setPic_b(c.getString(_pic_b));
                se.setPic_s(c.getString(_pic_s));
                se.setStar(c.getString(_star));
                songlist.add(se);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return songlist;
    }
    // 按conid查询歌曲
    List<SongEntity> querySongsByConid(String tb, SQLiteDatabase db, int conid) {
        // Same mapping as querySongs, limited to rows whose conid equals the argument. The int is
        // bound as text through conid + "".
        Cursor c = db.query(tb, null, "conid = ?", new String[]{conid + ""}, null, null, " conid desc");
        List<SongEntity> songlist = new ArrayList<SongEntity>();
        try {
            while (c.moveToNext()) {
                SongEntity se = new SongEntity();
                int _conid = c.getColumnIndex("conid");
                int _catid = c.getColumnIndex("catid");
                int _title = c.getColumnIndex("title");
                int _playurl = c.getColumnIndex("playurl");
                int _playurl_h = c.getColumnIndex("playurl_h");
                int _pic_b = c.getColumnIndex("pic_b");
                int _pic_s = c.getColumnIndex("pic_s");
                int _star = c.getColumnIndex("star");
                se.setConid(c.getInt(_conid));
                se.setTitle(c.getString(_title));
                se.setCatid(c.getInt(_catid));
                se.setPlayurl(c.getString(_playurl));
                se.setPlayurl_h(c.getString(_playurl_h));
                se.setPic_b(c.getString(_pic_b));
                se.setPic_s(c.getString(_pic_s));
                se.setStar(c.getString(_star));
                songlist.add(se);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }

        return songlist;
    }


    // 按播放类型查询
    List<PlayEntity> queryPlays(String tb, String type, SQLiteDatabase db) {
        // Maps rows whose playtype equals type, which the caller passes as text ("2", "6" or "3").
        // On error, the rows read so far are returned and the cursor is closed.
        Cursor c = db.query(tb, null, "playtype = ?", new String[]{type}, null, null, " conid desc");
        List<PlayEntity> playlist = new ArrayList<PlayEntity>();
        try {
            while (c.moveToNext()) {
                PlayEntity pe = new PlayEntity();
                int _conid = c.getColumnIndex("conid");
                int _catid = c.getColumnIndex("catid");
                int _playtype = c.getColumnIndex("playtype");
                int _states = c.getColumnIndex("states");
                pe.setConid(c.getInt(_conid));
                pe.setCatid(c.getInt(_catid));
                pe.setPlaytype(c.getInt(_playtype));
                pe.setStates(c.getInt(_states));
                playlist.add(pe);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return playlist;
    }

    // 按catid查询分类
    List<AgeEntity> queryAges(String tb, SQLiteDatabase db, int catid) {
        // Returns the category rows for one catid; the caller uses only the first. A read error
        // returns whatever was collected before it.
        Cursor c = db.query(tb, null, "catid = ?", new String[]{catid + ""}, null, null, " catid desc");
        List<AgeEntity> agelist = new ArrayList<AgeEntity>();
        try {
            while (c.moveToNext()) {
                AgeEntity ae = new AgeEntity();
                int _catid = c.getColumnIndex("catid");
                int _catname = c.getColumnIndex("catname");
                int _introduction = c.getColumnIndex("introduction");
                int _catpic = c.getColumnIndex("catpic");
                ae.setCatid(c.getInt(_catid));
                ae.setCatname(c.getString(_catname));
                ae.setIntroduction(c.getString(_introduction));
                ae.setCatpic(c.getString(_catpic));
                agelist.add(ae);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        return agelist;
    }

    @Override
    protected void initListeners() {
        // The retry link starts hidden. Clicking it hides it again, shows the loading text and
        // restarts ServiceSongData, whose next result comes back through showSongData.
        resetDownloadText.setVisibility(View.GONE);
        resetDownloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDownloadText.setVisibility(View.GONE);
                userDownloadNameText.setText("数据加载中...");
                startService(new Intent(context,ServiceSongData.class));
            }
        });
    }

    // 转义SQL字符串中的单引号
    private static String escapeSql(String value) {
        // Doubles single quotes so a value can sit inside a quoted SQL literal: It's becomes
        // It''s. Null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * 按新库表中的记录重命名已经下载过的文件并更新状态，然后跳转首页
     */
    void finishUpdate() {
        // Hides the retry link and shows loading text, then does the matching 200 ms later on the
        // main thread.
        userDownloadNameText.setText("数据加载中...");
        resetDownloadText.setVisibility(View.GONE);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                for (SongEntity song : downloadedSongs) {
                    System.out.println("===============song==" + song.getTitle() + "====song.getCatName()=" + song.getCatName());
                    // Only rows in the new table with states = 0 and the same title and catName
                    // qualify. When several match, the first one returned is used.
                    List<SongEntity> songList = AgeDao.querySongs(context, "states = 0 and title = '" + escapeSql(song.getTitle()) + "' and catName = '" + escapeSql(song.getCatName()) + "'");
                    // Logs how many rows have states = 0 in total against the number of matches;
                    // the extra query affects only the log.
                    System.out.println(AgeDao.querySongs(context, "states = 0").size() + "===============song==" + songList.size());
                    if (songList != null && songList.size() > 0) {
                        SongEntity newSong = songList.get(0);
                        //重命名文件
                        List<String> localPathList = AppUtils.getLocalPaths(song.getPlayurl(), context);
                        for (String localPath : localPathList) {
                            System.out.println("===============path==" + localPath);
                            //没有下载时本地路径为初始路径
                            if (localPath.length() > 0&&!localPath.contains("http://")&&localPath.contains(".mp4")) {
                                String dir="";
                                if(localPath != null && !localPath.equals("")){
                                    int index= localPath.lastIndexOf("/");
                                    dir=localPath.substring(0,index+1);
                                }
                                String newPath = dir + AppUtils.urlToName(newSong.getPlayurl()) + ".mp4";
                                System.out.println("===============newPath==" + newPath);
                                //重命名
                                File fromFile = new File(localPath);
                                File toFile = new File(newPath);
                                fromFile.renameTo(toFile);
                            }
                        }
                        // Downloaded songs update their record with 100 and 0. The type-6 list
                        // below passes 0 and 1, and the type-3 list passes 0 and 2, always keyed
                        // by the new row's playurl.
                        SongRecordUtils.update(context, newSong.getPlayurl(), 100, 0);
                    }
                }

                for (SongEntity song : downloadedSongs6) {
                    System.out.println("===============song1==" + song.getTitle() + "====song.getCatName()=" + song.getCatName());
                    List<SongEntity> songList = AgeDao.querySongs(context, "states = 0 and title = '" + escapeSql(song.getTitle()) + "' and catName = '" + escapeSql(song.getCatName()) + "'");
                    System.out.println("===============song==" + songList.size());
                    if (songList != null && songList.size() > 0) {
                        SongEntity newSong = songList.get(0);
                        // A type-6 song with no match in the new table gets no record update.
                        SongRecordUtils.update(context, newSong.getPlayurl(), 0, 1);
                    }
                }

                for (SongEntity song : downloadedSongs3) {
                    System.out.println("===============song2==" + song.getTitle() + "====song.getCatName()=" + song.getCatName());
                    List<SongEntity> songList = AgeDao.querySongs(context, "states = 0 and title = '" + escapeSql(song.getTitle()) + "' and catName = '" + escapeSql(song.getCatName()) + "'");
                    System.out.println("===============song==" + songList.size());
                    if (songList != null && songList.size() > 0) {
                        SongEntity newSong = songList.get(0);
                        // A type-3 song with no match in the new table gets no record update.
                        SongRecordUtils.update(context, newSong.getPlayurl(), 0, 2);
                    }
                }

                //保存升级状态
                AppUtils.saveInt(context, 5, "my_update1");
                //跳转MainActivity
                Intent intent = new Intent(context, MainActivity.class);
                // Calling finish() right after startActivity takes this screen off the back stack,
                // so back from MainActivity does not return to it.
                startActivity(intent);
                finish();
            }
        }, 200);
    }


    /**
     * Runs on the main thread, so it can update the views directly. Tag and msg must be numeric
     * strings; anything else makes Integer.parseInt throw. Only tag 1 is handled.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void showSongData(BaseEvent event) {
        switch (Integer.parseInt(event.getTag())) {
            case 1:
                // msg 1 shows failure with retry, 2 proceeds only if some song already has states
                // = 3, 3 always proceeds, and any other value only logs.
                switch (Integer.parseInt(event.getMsg())) {
                    case 1:
                        //api更新失败
                        System.out.println("=======api更新失败=data==1=====");
                        userDownloadNameText.setText("数据加载失败...");
                        resetDownloadText.setText("点击重新加载");
                        resetDownloadText.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        // If rows with states = 3 already exist, the update finishes even though
                        // the data was not refreshed. The break inside the if keeps the failure
                        // text below from being shown.
                        if (AgeDao.querySongs(context, "states = 3").size() != 0) {
                            finishUpdate();
                            break;
                        }
                        //api没有更新
                        System.out.println("=======api没有更新=data==2=====");
                        userDownloadNameText.setText("数据加载失败...");
                        resetDownloadText.setText("点击重新加载");
                        resetDownloadText.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        finishUpdate();
                        break;
                    default:
                        System.out.println("========加载中=======");
                        break;
                }
        }
    }

}
