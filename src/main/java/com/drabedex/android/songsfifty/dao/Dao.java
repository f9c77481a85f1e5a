/*
 * Keeps the app's SQLite records through the shared DBHelper: per-thread download progress in
 * download_info, and song lists in RECOMMEND_SONG, FAV_SONG and LOCAL_SONG. Every method fetches a
 * database from the helper, runs its statements and closes that database before it returns, so no
 * handle is kept between calls. The three song tables are written with the same eight columns
 * (songId, songName, ageId, mp4UrlSmall, mp4UrlBig, preUrlBig, preUrlSmall, star) and read back by
 * column position into SongEntity objects. The methods marked synchronized, all of them on
 * download_info, lock on the Dao instance, so threads sharing one Dao run them one at a time.
 */
package com.drabedex.android.songsfifty.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.drabedex.android.songsfifty.DBHelper.DBHelper;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.icss.entity.DownloadInfo;

import java.util.ArrayList;
import java.util.List;

public class Dao {
	
	/**
	 * Opens the database for every method; this Dao closes the helper itself only in closeDb.
	 */
	private DBHelper dbHelper;
	public Dao(Context context) {
		dbHelper = new DBHelper(context);
	}
	
	/**
	 * 查询文件的下载信息
	 * @param urlstr
	 * @return 没有下载记录时返回true
	 */
	public  synchronized boolean isHasInfors(String urlstr){
		// Starts as true so the method answers "no record" unless the count query finds at least
		// one row for the URL.
		boolean boo=true;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String sql = "select count(*)  from download_info where url=?";
		Cursor cursor =null;
		int count = 0;
		try{
			cursor = db.rawQuery(sql, new String[] { urlstr });
			cursor.moveToFirst();
			// count(*) yields exactly one row, holding the number of download_info rows for the
			// URL; if the query throws, count stays 0 and the method reports no record.
			count = cursor.getInt(0);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null&&!cursor.isClosed())
				cursor.close();
			 if(db!=null)
				db.close();
		}
		// Example: a URL saved with three thread rows gives count 3, so the method returns false,
		// meaning progress rows exist and getInfos can return them.
		if (count != 0) {
			boo = false;
		}
		return boo;
	}
	

	/**
	 * 保存 下载的具体信息
	 * @param infos
	 */
	public  synchronized void saveInfos(List<DownloadInfo> infos){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		try {
			// One row is inserted per DownloadInfo; there is no transaction, so if one insert
			// throws, the rows already inserted stay and the rest are skipped.
			for(DownloadInfo info  : infos){
				String sql = "insert into download_info(thread_id,start_pos, end_pos,compelete_size,url) values (?,?,?,?,?)";
				Object[] bindArgs = { info.getThreadId(), info.getStartPos(),
						info.getEndPos(), info.getCompeleteSize(),info.getUrl() };
				database.execSQL(sql, bindArgs);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			 if(database!=null)
				 database.close();
		}
	}
	/**
	 * 得到下载具体信息
	 * @param urlstr
	 * @return
	 */
	public synchronized List<DownloadInfo> getInfos(String urlstr){
		List<DownloadInfo> list = new ArrayList<DownloadInfo>();
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		String sql = "select thread_id, start_pos, end_pos,compelete_size,url from download_info where url=?";
		Cursor cursor = database.rawQuery(sql,new String[] { urlstr });
		try {
			// Each row becomes a DownloadInfo built from thread id, start position, end position,
			// completed size and URL in that order; with no rows for the URL the list is empty,
			// not null.
			while (cursor.moveToNext()) {
				DownloadInfo info = new DownloadInfo(cursor.getInt(0), cursor
						.getInt(1), cursor.getInt(2), cursor.getInt(3),cursor.getString(4));
				list.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(cursor!=null&&!cursor.isClosed())
				cursor.close();
			if(database!=null)
			  database.close();
		}
		return list;
	}
	/**
	 * 更新数据库中的下载信息
	 * @param threadId
	 * @param compeleteSize
	 * @param urlstr
	 */
	public  synchronized void updataInfos(int threadId,int compeleteSize,String urlstr){
		System.out.println("=======:更新下载记录");
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			// Only the row matching both thread id and URL gets the new completed size; if no such
			// row exists nothing changes and no error is raised.
			String sql = "update download_info set compelete_size=? where thread_id=? and url=?";
			Object[] bindArgs = { compeleteSize, threadId,urlstr };
			database.execSQL(sql, bindArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(database!=null)
			 database.close();
		}
	}
	/**
	 *  删除推荐数据
	 */
	public void deleteALLRemecomd(){
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			// A null where clause deletes every row of RECOMMEND_SONG.
			database.delete("RECOMMEND_SONG", null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(database!=null)
			 database.close();
		}
	}
	/**
	 * 添加推荐歌曲到数据库
	 */
	public void saveRecommendSong(SongEntity Song){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// With a null song the database is opened and closed without any change.
		if(Song!=null){
			String preUrlBig = Song.getPic_b();
			// Deleting rows with the same big preview URL first means saving the same preUrlBig
			// twice leaves one row, not two.
			database.delete("RECOMMEND_SONG", "preUrlBig=?", new String[] { preUrlBig });
			
			String sql = "insert into RECOMMEND_SONG(songId,songName, ageId,mp4UrlSmall,mp4UrlBig,preUrlBig,preUrlSmall,star) values (?,?,?,?,?,?,?,?)";
			Object[] bindArgs = { Song.getConid(),Song.getTitle(),Song.getCatid(),Song.getPlayurl(),Song.getPlayurl_h(),Song.getPic_b(),Song.getPic_s(),Song.getStar()};
			database.execSQL(sql, bindArgs);
		}
		if(database!=null)
			database.close();
		}
	 public List<SongEntity> getReCommendSong(){
		 List<SongEntity> list = new ArrayList<SongEntity>();
	    	SQLiteDatabase database = dbHelper.getReadableDatabase();
	    	String table ="RECOMMEND_SONG";
	    	Cursor cursor = database.query(table, null, null, null, null, null, null);
	    	// No where clause, so every stored recommendation is returned; columns are read by
	    	// index, so the table's first eight columns must follow the insert order.
	    	while (cursor.moveToNext()) {
	    		SongEntity Song = new SongEntity();
	    		Song.setConid(cursor.getInt(0));
	    		Song.setTitle(cursor.getString(1));
	    		Song.setCatid(cursor.getInt(2));
	    		Song.setPlayurl(cursor.getString(3));
	    		Song.setPlayurl_h(cursor.getString(4));
	    		Song.setPic_b(cursor.getString(5));
	    		Song.setPic_s(cursor.getString(6));
	    		Song.setStar(cursor.getString(7));
	            list.add(Song);
	        }
	    	if(cursor!=null&&!cursor.isClosed())
	    	   cursor.close();
	    	if(database!=null)
	    	   database.close();
	    	return list;
	    }
	/**
	 * 添加收藏歌曲到数据库
	 */
	public void saveFavSong(SongEntity Song){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// There is no prior delete here, so saving a song twice yields two FAV_SONG rows;
		// isHasSong tells whether a songId is already stored.
		if(Song!=null){
			String sql = "insert into FAV_SONG(songId,songName, ageId,mp4UrlSmall,mp4UrlBig,preUrlBig,preUrlSmall,star) values (?,?,?,?,?,?,?,?)";
			Object[] bindArgs = { Song.getConid(),Song.getTitle(),Song.getCatid(),Song.getPlayurl(),Song.getPlayurl_h(),Song.getPic_b(),Song.getPic_s(),Song.getStar()};
			database.execSQL(sql, bindArgs);
		}
		if(database!=null)
			database.close();
		}
	 public  List<SongEntity> getFavSong(){
		 List<SongEntity> list = new ArrayList<SongEntity>();
	    	SQLiteDatabase database = dbHelper.getReadableDatabase();
	    	String table ="FAV_SONG";
	    	Cursor cursor = database.query(table, null, null, null, null, null, null);
	    	// Same positional mapping as getReCommendSong, over the whole FAV_SONG table.
	    	while (cursor.moveToNext()) {
	    		SongEntity Song = new SongEntity();
	    		Song.setConid(cursor.getInt(0));
	    		Song.setTitle(cursor.getString(1));
	    		Song.setCatid(cursor.getInt(2));
	    		Song.setPlayurl(cursor.getString(3));
	    		Song.setPlayurl_h(cursor.getString(4));
	    		Song.setPic_b(cursor.getString(5));
	    		Song.setPic_s(cursor.getString(6));
	    		Song.setStar(cursor.getString(7));
	            list.add(Song);
	        }
	    	if(cursor!=null&&!cursor.isClosed())
	    	   cursor.close();
	    	if(database!=null)
	    	   database.close();
	    	return list;
	    }
	/**
	 * 添加歌曲到数据库
	 */
	public void saveLocalSong(List<SongEntity> Songs,String ageId){
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Old rows for this category are removed before the empty check, so passing null or an
		// empty list clears the category and stores nothing.
		database.delete("LOCAL_SONG", "ageId=?", new String[] { ageId });
		if(Songs==null || Songs.isEmpty()) {
			database.close();
			return;
		}
		  // One transaction commits all inserts together; setTransactionSuccessful must come
		  // before endTransaction or every insert is rolled back.
		  database.beginTransaction();
		  System.out.println("----------------start---------------");
		  SongEntity song = null;
		  ContentValues values = null;
		  for(int i=0;i<Songs.size();i++){
			  song = Songs.get(i);
		      values = new ContentValues();
		      values.put("songId", song.getConid());
		      values.put("songName", song.getTitle());
		      // The stored ageId is each song's own catid, not the ageId argument, so the delete
		      // above only clears these songs' category when the two agree.
		      values.put("ageId", song.getCatid());
		      values.put("mp4UrlSmall", song.getPlayurl());
		      values.put("mp4UrlBig", song.getPlayurl_h());
		      values.put("preUrlBig", song.getPic_b());
		      values.put("preUrlSmall", song.getPic_s());
		      values.put("star", song.getStar());
		      database.insert("LOCAL_SONG", null, values);
		    }
		    System.out.println("----------------end---------------");
		    database.setTransactionSuccessful();
		    database.endTransaction();
		    if(database!=null)
		    	database.close();
	}
	 public List<SongEntity> getLocalSong(){
		 List<SongEntity> list = new ArrayList<SongEntity>();
	    	SQLiteDatabase db = dbHelper.getReadableDatabase();
	    	String table ="LOCAL_SONG";
	    	String oderBy=" songId asc ";
	    	// Returns songs of every category together, sorted by ascending songId.
	    	Cursor cursor = db.query(table, null, null, null, null, null, oderBy);
	    	while (cursor.moveToNext()) {
	    		SongEntity Song = new SongEntity();
	    		Song.setConid(cursor.getInt(0));
	    		Song.setTitle(cursor.getString(1));
	    		Song.setCatid(cursor.getInt(2));
	    		Song.setPlayurl(cursor.getString(3));
	    		Song.setPlayurl_h(cursor.getString(4));
	    		Song.setPic_b(cursor.getString(5));
	    		Song.setPic_s(cursor.getString(6));
	    		Song.setStar(cursor.getString(7));
	            list.add(Song);
	        }
	    	if(cursor!=null&&!cursor.isClosed())
	    		cursor.close();
	    	if(db!=null)
	    		db.close();
	    	return list;
	    }
	public List<SongEntity> queryAllSong(String ageId) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String table ="LOCAL_SONG";
    	String selection ="ageId=?";
    	String groupBy =null ;
    	String having = null;
    	String orderBy =" songId desc";
		// Only rows whose ageId equals the argument, sorted by descending songId, the reverse of
		// getLocalSong.
		Cursor cursor = db.query(table, null, selection, new String[] { ageId }, groupBy, having, orderBy);
		List<SongEntity> list = new ArrayList<SongEntity>();
		try{
	    	while (cursor.moveToNext()) {
	    		SongEntity Song = new SongEntity();
	    		Song.setConid(cursor.getInt(0));
	    		Song.setTitle(cursor.getString(1));
	    		Song.setCatid(cursor.getInt(2));
	    		Song.setPlayurl(cursor.getString(3));
	    		Song.setPlayurl_h(cursor.getString(4));
	    		Song.setPic_b(cursor.getString(5));
	    		Song.setPic_s(cursor.getString(6));
	    		Song.setStar(cursor.getString(7));
	            list.add(Song);
	        }
	    	// The finally block still runs after this return, so the cursor and database are
	    	// closed before the list reaches the caller; the later return is reached only after an
	    	// exception, with the rows read so far.
	    	return list;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if(cursor!=null&&!cursor.isClosed())
				 cursor.close();
			if(db!=null)
			     db.close();
		}
		return list;
	}
	 public void  deleteFav(String  songId){
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
		 try{
			 // Every favourite row with this id is removed, duplicates included.
			 db.delete("FAV_SONG", "songId=?", new String[] { songId });
		 } catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(db!=null)
			    db.close();
		}
	 }
	 public boolean isHasSong(String songId){
		 boolean hasSong=true;
		 SQLiteDatabase db = dbHelper.getReadableDatabase();
			String sql = "select count(*)  from FAV_SONG where songId=?";
			Cursor cursor =null;
			int count = 0;
			try{
				cursor = db.rawQuery(sql, new String[] { songId });
				cursor.moveToFirst();
				count = cursor.getInt(0);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if(cursor!=null&&!cursor.isClosed())
					cursor.close();
				 if(db!=null)
					db.close();
			}
			// Example: a songId saved twice through saveFavSong gives count 2, so the method
			// returns true; zero rows or a failed query leave count 0 and give false.
			if (count<=0) {
				hasSong = false;
			}
     return hasSong;
	 }
	 /**
	  * 关闭资源
	  */
	 public void closeDb(){
		 // Closes the helper itself, unlike the per-method closing of the database handle.
		 dbHelper.close();
	 }
	 /**
	 *  删除指定url的下载信息
	 * @param url
	 */
	public void delete(String url) {
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		try {
			// Removes all thread rows for the URL, the rows saveInfos created and updataInfos
			// changed.
			database.delete("download_info", "url=?", new String[] { url });
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(database!=null)
			database.close();
		}
	}
}
