/*
 * Downloads one song's video to an SD card folder named by its category id, reporting percentage
 * progress and completion through an UpdateProgressBar listener. A static flag in Contast lets
 * only one download run: while it is set, a new task calls isLoadNow and returns DownLoadIng
 * instead. setUpdateProgress must be called before execute, because both paths call the listener.
 */
package com.drabedex.android.songsfifty.task;

import android.content.Context;
import android.util.Log;

import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.net.HttpConnectionWraper;
import com.drabedex.android.songsfifty.util.Contast;
import com.drabedex.android.songsfifty.util.Tools;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

public class DownVideoTask extends AbsCommonTask {

	private String songName = "";
	/**
	 * Result code for a refused start; 10 differs from the 0 and 1 used for failure and success.
	 */
	private int DownLoadIng = 10;
	UpdateProgressBar updateProgressBar;
	String url;

	public interface UpdateProgressBar {
		public void updateProgress(int progress, String url);

		public void progressFinish(String url);

		public void isLoadNow(String songName);
	}

	public DownVideoTask(AsyncUpdate asyncUpdate, Context mContext,
			int asyncUpdateType) {
		super(asyncUpdate, mContext, asyncUpdateType);
	}

	@Override
	protected Integer doInBackground(Object... params) {
		SongEntity myEntity = (SongEntity) params[0];
		// The flag is checked and set on the worker thread, and cleared in onPostExecute for any
		// result other than DownLoadIng.
		if (!Contast.isDownLoadStatu) {
			Contast.isDownLoadStatu = true;
			songName = myEntity.getTitle();
			url = myEntity.getPlayurl();
			String folder = Tools.getSDPath() + "/qinbao/video/"+ myEntity.getCatid();
			String filePath = folder + "/" + Tools.fileName(url);
			if (!Tools.isFileExist(folder)) {
				Tools.createFile(folder);
			}
			try {
				System.out.println(filePath);
				URLConnection conexion = new HttpConnectionWraper(mContext, url)
						.getConnection();
				conexion.connect();
				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(conexion
						.getInputStream());
				OutputStream output = new FileOutputStream(filePath);
				byte data[] = new byte[512*1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					if (lenghtOfFile > 0) // -1 when the server sends no length
						updateProgressBar.updateProgress((int) (total * 100 / lenghtOfFile),url);
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("error", String.valueOf(e.getMessage()));
				return 0;
			}
			return 1;
		} else {
			updateProgressBar.isLoadNow(songName);
			return DownLoadIng;
		}
	}
	@Override
	protected void onPostExecute(Integer result) {
		// A task that found another download running must not clear the flag, or the running
		// download would lose its guard.
		if (result != DownLoadIng) {
			Contast.isDownLoadStatu = false;
			if (result == 1) {
				updateProgressBar.progressFinish(url);
			}
		}
		super.onPostExecute(result);
	}

	public void setUpdateProgress(UpdateProgressBar updateProgressBar) {
		this.updateProgressBar = updateProgressBar;
	}
}
