/*
 * Stores and reads Weibo account tokens in the WEIBO_ACCOUNT table through its own DBHelper;
 * tokens are looked up by account id and written as new rows.
 */
package com.drabedex.android.songsfifty.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabedex.android.songsfifty.DBHelper.DBHelper;
import com.drabedex.android.songsfifty.domain.WeiBoToken;

/**
 * 管理微博信息数据库
 */
public class WeiBoDB {
	private DBHelper db;

	public WeiBoDB(Context context) {
		db = new DBHelper(context);
	}
	// 根据微博ID查询令牌
	public WeiBoToken queryToken(String weiboId) {
		WeiBoToken platForm = null;
		SQLiteDatabase database = db.getReadableDatabase();
		String table = "WEIBO_ACCOUNT";
		String selection = "weiboId=?";
		String groupBy = null;
		String having = null;
		String orderBy = null;
		Cursor cursor = database.query(table, null, selection, new String[] { weiboId }, groupBy, having, orderBy);
		// If several rows share the id, the fields of the last row read win; with none the method
		// returns null.
		while (cursor.moveToNext()) {
			platForm = new WeiBoToken();
			platForm.setWeiboId(cursor.getInt(0));
			platForm.setWeiboName(cursor.getString(1));
			platForm.setToken(cursor.getString(2));
			platForm.setTokenSecret(cursor.getString(3));
		}
		if (cursor != null) {
			cursor.close();
		}
		if (database != null) {
			database.close();
		}
		return platForm;
	}
	public boolean saveWeiboToken(WeiBoToken token) {
		Long saveCount = Long.valueOf(0L);
		SQLiteDatabase database = db.getWritableDatabase();
		String table = "WEIBO_ACCOUNT";
		if (token != null) {
			ContentValues contentValues = new ContentValues();
			contentValues.put("weiboId", token.getWeiboId());
			contentValues.put("weiboName", token.getWeiboName());
			contentValues.put("token", token.getToken());
			contentValues.put("tokenSecret", token.getTokenSecret());
			// insert returns the new row id or -1 on failure, so a positive result means the row
			// was written; a null token leaves saveCount at 0 and the method returns false.
			saveCount = database.insert(table, null, contentValues);
		}
		return saveCount.longValue() > 0L;
	}
	public void close() {
		// Closes the helper and with it any database it still holds open.
		db.close();
	}
}
