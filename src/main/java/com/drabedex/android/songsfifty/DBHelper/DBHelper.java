/*
 * Opens the local SQLite database "download.db" at version 2 and defines its tables: download_info
 * holds per-thread download progress, three song tables (FAV_SONG, LOCAL_SONG, RECOMMEND_SONG)
 * share one column layout, and WEIBO_ACCOUNT holds account tokens. onCreate and onUpgrade both
 * drop and rebuild the tables, so any version change discards all stored rows.
 */
package com.drabedex.android.songsfifty.DBHelper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	// 数据库版本
	private static final int DATABASE_VERSION = 2;
	/**
	 * These names match the table names written literally in the SQL below, so renaming one means
	 * changing both.
	 */
	public static final String FAV_SONG = "FAV_SONG";
	public static final String RECOMMEND_SONG = "RECOMMEND_SONG";
	public static final String LOCAL_SONG = "LOCAL_SONG";
	// 微博账号信息
	public static final String WEIBO_ACCOUNT = "WEIBO_ACCOUNT";
	public DBHelper(Context context) {
		// 数据库名为"download.db"
		super(context, "download.db", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dropping first lets the following CREATE statements succeed even if a table of that name
		// already exists.
		db.execSQL("DROP TABLE IF EXISTS download_info;");
		db.execSQL("DROP TABLE IF EXISTS FAV_SONG;");
		db.execSQL("DROP TABLE IF EXISTS RECOMMEND_SONG;");
		// 下载的线程信息
		db.execSQL("create table download_info"
				+ "(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char)");
		// The three song tables use identical columns, so code that reads one song table can read
		// all three.
		db
				.execSQL("create table FAV_SONG (songId integer,songName char,ageId integer,mp4UrlSmall char,mp4UrlBig char,preUrlBig char,preUrlSmall char,star char)");
		db
		.execSQL("create table LOCAL_SONG (songId integer,songName char,ageId integer,mp4UrlSmall char,mp4UrlBig char,preUrlBig char,preUrlSmall char,star char)");
		db
				.execSQL("create table RECOMMEND_SONG (songId integer,songName char,ageId integer,mp4UrlSmall char,mp4UrlBig char,preUrlBig char,preUrlSmall char,star char)");
		CreateWeiBoTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not consulted: every table is dropped and rebuilt the same
		// way onCreate builds it, so download progress, songs and accounts are lost on any
		// upgrade.
		db.execSQL("DROP TABLE IF EXISTS download_info;");
		db.execSQL("DROP TABLE IF EXISTS FAV_SONG;");
		db.execSQL("DROP TABLE IF EXISTS LOCAL_SONG;");
		db.execSQL("DROP TABLE IF EXISTS RECOMMEND_SONG;");
		// 下载的线程信息
		db.execSQL("create table download_info"
				+ "(_id integer PRIMARY KEY AUTOINCREMENT, thread_id integer, start_pos integer, end_pos integer, compelete_size integer,url char)");
		db
				.execSQL("create table FAV_SONG (songId integer,songName char,ageId integer,mp4UrlSmall char,mp4UrlBig char,preUrlBig char,preUrlSmall char,star char)");
		db
		.execSQL("create table LOCAL_SONG (songId integer,songName char,ageId integer,mp4UrlSmall char,mp4UrlBig char,preUrlBig char,preUrlSmall char,star char)");
		db
				.execSQL("create table RECOMMEND_SONG (songId integer,songName char,ageId integer,mp4UrlSmall char,mp4UrlBig char,preUrlBig char,preUrlSmall char,star char)");
		CreateWeiBoTable(db);
	}
	/**
	 * 微博授权认证表
	 * @param db
	 */
	private void CreateWeiBoTable(SQLiteDatabase db) {
		// Dropping first lets onUpgrade call this on a database where the table already exists.
		db.execSQL("DROP TABLE IF EXISTS WEIBO_ACCOUNT;");
		db
				.execSQL("create table WEIBO_ACCOUNT (weiboId integer,weiboName char,token char,tokenSecret char)");
	}

}
