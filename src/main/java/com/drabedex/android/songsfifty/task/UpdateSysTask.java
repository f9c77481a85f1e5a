/*
 * Downloads an update package named by a ClientVersion to the SD card root, showing a cancellable
 * horizontal progress dialog that the constructor opens at once, so the task is built where a
 * dialog can be shown. Progress flows from doInBackground through publishProgress to
 * onProgressUpdate. On success a dialog offers to install the file and then ends the process, on
 * failure an error dialog appears, and cancelling the dialog cancels the task so onCancelled
 * reports CANCEL to asyncUpdate.
 */
package com.drabedex.android.songsfifty.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.drabedex.android.songsfifty.domain.ClientVersion;
import com.drabedex.android.songsfifty.net.HttpConnectionWraper;
import com.drabedex.android.songsfifty.util.Tools;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * 更新程序的线程
 */
public class UpdateSysTask extends AbsCommonTask {

	private ProgressDialog progressDialog;
	private String downLoadFileName = "";

	public UpdateSysTask(AsyncUpdate asyncUpdate, Context mContext,
			int asyncUpdateType) {
		super(asyncUpdate, mContext, asyncUpdateType);
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setTitle("升级文件下载");
		progressDialog.setMessage("文件下载中，请稍候...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setProgress(0);
		progressDialog.setMax(100);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {
				// cancel(true) interrupts the worker thread and makes the framework call
				// onCancelled instead of onPostExecute.
				cancel(true);
			}
		});
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(Object... params) {
		if (params[0] != null) {
			ClientVersion versionResponse = (ClientVersion) params[0];
			try {
				String downUrlOne = "https://www.kidsongs.example/app/api/22/";
				URLConnection conexion = new HttpConnectionWraper(mContext,
						downUrlOne+versionResponse.getAndroid_downurl()).getConnection();
				conexion.connect();
				int lenghtOfFile = conexion.getContentLength();
				InputStream input = new BufferedInputStream(conexion
						.getInputStream());
				// Only the last name part is kept, so the file stays in the SD folder.
				downLoadFileName = new File(versionResponse.getSoftname()).getName();
				OutputStream output = new FileOutputStream(Tools.getSDPath()
						+ "/" + downLoadFileName);
				byte data[] = new byte[1024 * 20];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					if (lenghtOfFile > 0) // -1 when the server sends no length
						this.publishProgress((int) (total * 100 / lenghtOfFile));
					output.write(data, 0, count);
				}
				output.flush();
				output.close();
				input.close();
				return 1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	protected void onCancelled() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		asyncUpdate.updateViews(AsyncUpdateType.DOWN_UPDATE_FILE_TASK,
				AsyncUpdate.CANCEL);
		super.onCancelled();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		progressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (result == 1) {
			new AlertDialog.Builder(mContext)
					.setTitle("更新")
					.setMessage("升级文件下载完成，点击确定安装?")
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Tools.installUpdateApkFile(mContext,
											downLoadFileName);
									System.exit(0);
								}
							}).show();
		} else {
			new AlertDialog.Builder(mContext).setTitle("提示").setMessage(
					"文件下载出错，请稍后重试！").setPositiveButton("确定", null).show();
		}
		super.onPostExecute(result);
	}
}
