/*
 * Shows one page of a paged grid: the constructor copies the slice of at most SIZE entities
 * belonging to the given page. Each cell loads its thumbnail through AsyncImageLoader and tags its
 * image with the picture URL and its progress bar with the play URL, so later callbacks can find
 * those views in gridView by tag. A tap shows a "wait" toast while Contast.isDownLoadStatu is set,
 * plays a local copy in VideoPlayer if the file exists, and otherwise shows the progress bar and
 * starts a DownVideoTask whose callbacks update it. The task is kept in a static field, so
 * stopDownLoadSong affects whichever task was started last, from any page.
 */
package com.drabedex.android.songsfifty.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.drabedex.android.songsfifty.MainActivity;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.VideoPlayer;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.net.AsyncImageLoader;
import com.drabedex.android.songsfifty.task.AsyncUpdateType;
import com.drabedex.android.songsfifty.task.DownVideoTask;
import com.drabedex.android.songsfifty.util.Contast;
import com.drabedex.android.songsfifty.util.Tools;

import java.util.ArrayList;
import java.util.List;

public class PageGridViewAdapter extends BaseAdapter {
	private Context mContext;

	List<SongEntity> list = new ArrayList<SongEntity>();
	private GridView gridView;
	private AsyncImageLoader asyncImageLoader;
	/**
	 * Items per page; the constructor slices by this value, so a caller counting pages must use
	 * the same size.
	 */
	public final int SIZE = 4;
	/**
	 * The only message code handled; it shows the "another file is downloading" toast.
	 */
	private final static int LOAD_STATU = 0;
	/**
	 * Static, so all pages share one reference, and each new download replaces it.
	 */
	private static DownVideoTask downTask;
	/**
	 * Built with a Callback only, so it posts to the Looper of the thread that constructs the
	 * adapter, and the toast runs there.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case LOAD_STATU:
				Toast.makeText(mContext, "不要急有其它文件在下载.",
						Toast.LENGTH_LONG).show();
				break;
			}
			return false;
		}
	});

	public PageGridViewAdapter(Context context, List<SongEntity> list,
			int page, GridView gridView) {
		mContext = context;
		this.gridView = gridView;
		asyncImageLoader = new AsyncImageLoader();
		// Example: page 2 gives start 8 and end 12; with 10 entities only indices 8 and 9 are
		// copied, and a page past the end gives an empty adapter.
		int start = page * SIZE;
		int end = start + SIZE;
		for (int i = start; i < list.size() && i < end; i++) {
			this.list.add(list.get(i));
		}
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		final SongEntity myEntity = list.get(position);
		if (view == null) {
			System.out.println("-----------------------------"
					+ myEntity.getTitle());
			// Inflated only when nothing is recycled; the listener, tags and image are reset below
			// for both new and reused views.
			view = LayoutInflater.from(mContext).inflate(
					R.layout.main_gridview_item, parent, false);
		}
		RelativeLayout gridview_item_bg = (RelativeLayout) view
				.findViewById(R.id.gridview_item_bg);
		// A new listener is set on each bind so it captures the entity now at this position, not
		// the one a recycled view last showed.
		gridview_item_bg.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				if (Contast.isDownLoadStatu) {
					handler.sendEmptyMessage(LOAD_STATU);
				} else {
					// 判断本地是否存在
					String filePath = Tools.getSDPath() + "/qinbao/video/"
							+ myEntity.getCatid() + "/"
							+ Tools.fileName(myEntity.getPlayurl());
					// Whether the file exists at this path decides between playing and
					// downloading.
					if (Tools.isFileExist(filePath)) {
						Intent intent = new Intent(mContext, VideoPlayer.class);
						Bundle bundle = new Bundle();
						// VideoPlayer receives the entity under "SONG_ENTITY_KEY"; putSerializable
						// requires SongEntity to be Serializable.
						bundle.putSerializable("SONG_ENTITY_KEY", myEntity);
						intent.putExtras(bundle);
						mContext.startActivity(intent);
					} else {
						((ProgressBar) gridView
								.findViewWithTag(myEntity.getPlayurl()))
								.setVisibility(View.VISIBLE);
						// Requires the adapter to have been built with a MainActivity context; any
						// other context fails this cast on tap.
						downTask = new DownVideoTask((MainActivity) mContext,
								mContext, 1);
						downTask.execute(myEntity);
						downTask
								.setUpdateProgress(new DownVideoTask.UpdateProgressBar() {

									public void updateProgress(int value,
											String url) {
										try {
											Thread.sleep(800);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										// The cell may be gone by now.
										ProgressBar bar = (ProgressBar) gridView.findViewWithTag(url);
										if (bar != null)
											bar.setProgress(value);
									}

									public void progressFinish(String url) {
										ProgressBar bar = (ProgressBar) gridView.findViewWithTag(url);
										if (bar != null)
											bar.setVisibility(View.GONE);
										Toast
												.makeText(
														mContext,
														myEntity.getTitle()
																+ "下载完成!",
														Toast.LENGTH_LONG)
												.show();
									}

									// Routed through handler so the toast is shown on the
									// handler's thread.
									public void isLoadNow(String name) {
										handler.sendEmptyMessage(LOAD_STATU);
									}
								});
					}
				}
			}
		});
		ImageView item_bg = (ImageView) view.findViewById(R.id.item_img_bg);
		ProgressBar progressBar = (ProgressBar) view
				.findViewById(R.id.item_progressbar);
		if (myEntity != null) {
			// This tag is what the image callback searches for; if the view has since been bound
			// to another picture URL, the lookup returns null and the late image is not applied.
			item_bg.setTag(myEntity.getPic_s());
			Drawable d = asyncImageLoader.loadDrawable(myEntity.getPic_s(),
					new AsyncImageLoader.ImageCallback() {
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView tagIv = (ImageView) gridView
									.findViewWithTag(imageUrl);
							// The cell may have been reused or dropped while the image loaded.
							if (imageDrawable != null && tagIv != null) {
								tagIv.setBackgroundDrawable(imageDrawable);
							}
						}
					});
			// A non-null return is drawn at once; otherwise the image is applied only through
			// imageLoaded.
			if (d != null) {
				item_bg.setBackgroundDrawable(d);
			}
			// The click handler and the download callbacks find this bar by the play URL, so it
			// must be set before any tap.
			progressBar.setTag(myEntity.getPlayurl());
		}
		return view;
	}

	/**
	 * Cancels only the task started last; cancel(true) also allows its running thread to be
	 * interrupted.
	 */
	public static void stopDownLoadSong() {
		if (downTask != null) {
			downTask.cancel(true);
		}
	}
}
