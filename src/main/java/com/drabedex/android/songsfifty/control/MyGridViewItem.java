/*
 * Shows one song as a grid cell whose look and tap behaviour depend on whether its audio file is
 * fully on the SD card. It drives that song's download through a Downloader kept in the
 * application-wide map under the song's play URL. setView works out the state from the files and
 * the Dao, styles the frame, stars and cover (gray until downloaded), and wires the delete, touch
 * and tap listeners; a tap either opens VideoPlayer or starts, resumes or pauses the download.
 * Downloader progress and completion come back as messages to the handler, which updates the bar,
 * moves the temp file into place on completion and broadcasts the next URL. Items coordinate only
 * through broadcasts, received while the view is attached: starting a download makes other
 * unfinished items pause their own running download.
 */
package com.drabedex.android.songsfifty.control;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drabedex.android.songsfifty.MyApplication;
import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.VideoPlayer;
import com.drabedex.android.songsfifty.dao.Dao;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.icss.entity.LoadInfo;
import com.drabedex.android.songsfifty.icss.service.Downloader;
import com.drabedex.android.songsfifty.net.AsyncImageLoader;
import com.drabedex.android.songsfifty.net.NetworkHttpManager;
import com.drabedex.android.songsfifty.util.Contast;
import com.drabedex.android.songsfifty.util.Tools;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

public class MyGridViewItem extends LinearLayout {

	private View view;
	/**
	 * True when the item is shown as a favourite. On delete such an item only loses its favourite
	 * record and keeps its downloaded file, and the flag is passed on to VideoPlayer and the
	 * delete listener.
	 */
	private boolean isFave = false;
	private Context context;
	private ImageView show_img;
	private ImageView left_iv, right_iv, middle_iv, spause_img, touming_img,
			item_del_img;

	private AsyncImageLoader loader;
	private SongEntity songEntity;
	private LinearLayout bottom_layout;
	private RelativeLayout play_btn;

	private ImageView one_iv, two_iv, three_iv, four_iv, five_iv;

	/**
	 * Dao records are looked up by play URL for download info and by conid for favourites.
	 */
	private Dao dao;
	private IntentFilter intentFilter;
	/**
	 * Created in the constructor but registered only between onAttachedToWindow and
	 * onDetachedFromWindow.
	 */
	private MyBroadcastReciver receiver;
	private TextView percent_progress_tv; // 显示下载百分比:进度条
	/**
	 * Handler code for a finished download; the handler expects msg.obj to hold the song's play
	 * URL and clears that URL's Dao record.
	 */
	public static final int IS_LOADED = 2;
	private float current = 0;// 一共加载的数据
	private float maxlength = 0;// 总的数据
	private int percent = 0;// 百分比:进度条

	private ProgressBar show_bar;

	/**
	 * Handler codes: INIT reruns setView, UPDATE_ProgressBar adds msg.arg1 to the bar, and
	 * TIP_NO3G, NOT_NET, NO_SDCARD and TIP_HAVEDOWN only show a toast. The handler also handles
	 * codes 100 and 200 as bare numbers.
	 */
	private final int INIT = 0;

	private final int UPDATE_ProgressBar = 1;
	private final int TIP_HAVEDOWN = 3;

	/**
	 * True only when the finished file is at filePath and the Dao reports info for the URL, or
	 * after IS_LOADED. It picks colour versus gray cover, video versus download frame, and whether
	 * the downstack receiver reacts at all.
	 */
	private boolean EXIST_FILE = false;

	private final int TIP_NO3G = 4;
	private final int NOT_NET = 5;
	/**
	 * When true, startDownload on a stopped downloader only shows the saved progress and hides it
	 * again instead of starting. setView sets it before restoring a partial download, and every
	 * tap clears it so that the tap really starts the download.
	 */
	private boolean loading = false;

	private Activity activity;

	private final int NO_SDCARD = 6;

	/**
	 * Rating as text; only "1" to "5" light or gray any stars, and anything else leaves all five
	 * as the layout draws them.
	 */
	private String star_count = "0";

	private DelItemListeners delItemListener;

	/**
	 * Last cover drawable, kept so the cover can be grayed again after a delete or recoloured on
	 * completion; it stays null if no image was ever stored in it.
	 */
	private Drawable drawable = null;
	/**
	 * Broadcast action sent just before a download starts, with the starting URL under SONGID_KEY,
	 * so other items pause theirs.
	 */
	public static final String downstackFilter = "android.intent.action.downstack";
	/**
	 * Broadcast action carrying, under nextLoadUrl_Key, the URL whose item should start
	 * downloading next.
	 */
	public static final String downstackNextFilter = "android.intent.action.downstacknext";
	public static final String nextLoadUrl_Key = "nextLoadUrl_Key";
	public static final String FINISHDOWN_KEY = "FINISHDOWN_KEY";
	/**
	 * Final audio path under Contast.FOLDER_FILE, named from the play URL. Downloads go to
	 * fileTempPath, which uses the same name with a "fifty_" prefix, and are renamed to this path
	 * on completion.
	 */
	private String filePath = "";
	private String fileTempPath = "";
	/**
	 * Cached cover path under Contast.FOLDER_IMAGE, named from the small picture URL.
	 */
	private String imgfilePath = "";

	/**
	 * Layout-inflation constructor: it inflates nothing and leaves context, the views, dao and
	 * receiver unset, so only the five-argument constructor yields a working item.
	 */
	public MyGridViewItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * All views must be looked up and dao created before setView runs, because setView styles them
	 * and may call startDownload. The handler field already exists at this point, since Java runs
	 * field initializers right after super(context).
	 */
	public MyGridViewItem(Context context, SongEntity songEntity,
			AsyncImageLoader loader, boolean isFav, Activity activity) {
		super(context);
		this.activity = activity;
		this.isFave = isFav;
		this.context = context;
		this.loader = loader;
		this.songEntity = songEntity;
		dao = new Dao(context);
		// Inflated with no parent and attached by addView at the end, so the whole cell becomes a
		// child of this LinearLayout.
		view = LayoutInflater.from(context).inflate(R.layout.main_gridview_item,
				null);
		left_iv = (ImageView) view.findViewById(R.id.left_lay);
		right_iv = (ImageView) view.findViewById(R.id.imageView_right);
		show_img = (ImageView) view.findViewById(R.id.item_img_bg);

		item_del_img = (ImageView) view.findViewById(R.id.item_del_img);
		middle_iv = (ImageView) view.findViewById(R.id.image_middle);
		touming_img = (ImageView) view.findViewById(R.id.item_touming_img);
		spause_img = (ImageView) view.findViewById(R.id.pause_iv);
		bottom_layout = (LinearLayout) view.findViewById(R.id.imageView_bottom);
		one_iv = (ImageView) view.findViewById(R.id.one_start_iv);
		two_iv = (ImageView) view.findViewById(R.id.two_start_iv);
		three_iv = (ImageView) view.findViewById(R.id.three_start_iv);
		four_iv = (ImageView) view.findViewById(R.id.four_start_iv);
		five_iv = (ImageView) view.findViewById(R.id.five_start_iv);
		play_btn = (RelativeLayout) view.findViewById(R.id.gridview_item_bg);
		show_bar = (ProgressBar) view.findViewById(R.id.item_progressbar);
		percent_progress_tv = (TextView) view
				.findViewById(R.id.percent_progress_tv);

		// The filter is only built here; registration waits for the window attach, so a detached
		// cell receives no broadcasts.
		intentFilter = new IntentFilter();
		intentFilter.addAction(downstackFilter);// 多个下载同时进行,只能一个下载其它暂停
		intentFilter.addAction("android.intent.action.delfile");
		intentFilter.addAction(downstackNextFilter);// 下载完成后,加载下一首
		receiver = new MyBroadcastReciver();
		// 注册广播: registered while the item is attached (onAttachedToWindow)

		setView();
		addView(view);
	}

	public void setFave(boolean isFav) {
		this.isFave = isFav;
	}

	/**
	 * Starts or reuses the Downloader for urlstr and reflects its state in this cell. A Downloader
	 * already in the application map is reused, so localfile only matters the first time a URL is
	 * seen, and a new one gets this item's handler for its progress messages. If it is already
	 * downloading, only its progress is shown. Otherwise the loading flag decides between really
	 * starting and just showing, then hiding, the saved progress.
	 */
	public void startDownload(final String urlstr, final String localfile) {

		// Each download uses a single thread.
		int threadcount = 1;

		Downloader downloader = MyApplication.getInstance().downloaderMap()
				.get(urlstr);

		if (downloader == null) {
			downloader = new Downloader(urlstr, localfile, threadcount, context,
					handler);
			MyApplication.getInstance().addDownloader(urlstr, downloader);

		}

		// A started or restored download makes the file deletable, so the delete icon appears.
		item_del_img.setVisibility(View.VISIBLE);
		if (downloader.isdownloading()) {

			LoadInfo loadInfo = downloader.getDownloaderInfors();

			showProgress(loadInfo);

		} else {
			LoadInfo loadInfo = downloader.getDownloaderInfors();

			showProgress(loadInfo);

			if (!loading) {// 没有文件下载延时

				// The broadcast goes out first so that every other unfinished item whose own
				// downloader is running pauses it. Receivers skip the entry whose key equals this
				// URL, so this download is not touched.
				Intent intent = new Intent();
				intent.setAction(downstackFilter);
				intent.putExtra("SONGID_KEY", songEntity.getPlayurl());
				context.sendBroadcast(intent);
				spause_img.setVisibility(View.GONE);
				downloader.download();// 点击下载
				// Shared flag in Contast saying some file is downloading; the pause paths and the
				// loading branch clear it.
				Contast.isDownLoadStatu = true;// 有文件在下载

			} else {

				hideProgress();

				Contast.isDownLoadStatu = false;
			}
		}
	}

	/**
	 * Sets the bar from the Downloader's saved size and completed count and writes the percent.
	 * Example: size 2000 and complete 500 give 500 / 2000 * 100 = 25%. With size 0 the float
	 * division yields NaN, which the int cast turns into 0, so the text reads 0%.
	 */
	private void showProgress(LoadInfo loadInfo) {

		show_bar.setVisibility(View.VISIBLE);
		percent_progress_tv.setVisibility(View.VISIBLE);
		show_bar.setMax(loadInfo.getFileSize());
		show_bar.setProgress(loadInfo.getComplete());
		current = show_bar.getProgress();
		maxlength = show_bar.getMax();
		percent = (int) (current / maxlength * 100);
		if (percent_progress_tv != null) {
			percent_progress_tv.setText(String.valueOf(percent) + "%");
		}
		System.out.println(loadInfo.getFileSize() + "--"
				+ loadInfo.getComplete());
	}

	/**
	 * Hides the bar and percent text without resetting them, so a later increment continues from
	 * the old progress.
	 */
	private void hideProgress() {
		show_bar.setVisibility(View.GONE);
		percent_progress_tv.setVisibility(View.GONE);
	}

	/**
	 * Works out the download state from disk and Dao, then styles the cell and wires its
	 * listeners. It runs from the constructor and again on an INIT message, each time replacing
	 * the listeners set before.
	 */
	public void setView() {
		// Without a song entity, only the default download look is applied and no listener is set.
		if (songEntity != null) {
			filePath = Contast.FOLDER_FILE
					+ Tools.fileName(songEntity.getPlayurl());
			fileTempPath = Contast.FOLDER_FILE + "fifty_"
					+ Tools.fileName(songEntity.getPlayurl());
			// Creates the audio folder on first use so later file checks and downloads have a
			// directory.
			if (!Tools.isFileExist(Contast.FOLDER_FILE)) {
				Tools.createFile(Contast.FOLDER_FILE);
			}
			// A finished file plus Dao info means the song is playable.
			if (Tools.isFileExist(filePath)
					&& dao.isHasInfors(songEntity.getPlayurl())) {
				EXIST_FILE = true;
			} else if (Tools.isFileExist(filePath) && !dao.isHasInfors(songEntity.getPlayurl())) {
				EXIST_FILE = false;
				spause_img.setVisibility(View.VISIBLE);
				if (MyApplication.getInstance().downloaderMap() != null
						&& !MyApplication.getInstance().downloaderMap()
								.isEmpty()) {
					Downloader downloader=MyApplication.getInstance().downloaderMap().get(songEntity.getPlayurl());
					if(downloader!=null&&downloader.isdownloading()){
						downloader.pause();
						startDownload(songEntity.getPlayurl(), fileTempPath);
					}else{
						loading=true;
						startDownload(songEntity.getPlayurl(), fileTempPath);
					}
				} else {
					loading = true;
					startDownload(songEntity.getPlayurl(), fileTempPath);
				}
			} else {
				// No file at filePath: the song is not downloaded and nothing is resumed.
				EXIST_FILE = false;

			}
			// Must be read before the styling below, since the star branches compare against it.
			star_count = songEntity.getStar();
		}
		// The normal, not pressed, frame and stars follow EXIST_FILE.
		if (!EXIST_FILE) {

			notPlayStatu();

		} else {

			canPlayStatu();
		}
		if (songEntity != null) {

			// Delete asks for confirmation, then acts by list. A favourite item only loses its
			// favourite record. Any other item also has its downloader dealt with, its finished
			// audio file and any favourite record deleted, and falls back to the gray download
			// look. delItemListener must be set before a delete is confirmed, as both paths call
			// it.
			item_del_img.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(context)
							.setTitle("温馨提示")
							.setMessage(
									"确定要删除\"" + songEntity.getTitle() + "\"")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

											if (isFave) {
												dao.deleteFav(String
														.valueOf(songEntity
																.getConid()));
												delItemListener.delItem(
														songEntity, isFave);

											} else {

												// With downloaders in the map, only this URL's
												// Downloader, if present, deletes its data, after
												// being stopped when it is running; with an empty
												// map the Dao is consulted directly.
												if (MyApplication.getInstance()
														.downloaderMap() != null
														&& !MyApplication
																.getInstance()
																.downloaderMap()
																.isEmpty()) {
													if (MyApplication
															.getInstance()
															.downloaderMap()
															.containsKey(
																	songEntity
																			.getPlayurl())) {
														Downloader downloader = MyApplication
																.getInstance()
																.downloaderMap()
																.get(songEntity
																		.getPlayurl());
														if (downloader
																.isdownloading()) {
															downloader.stop();
															downloader
																	.delete(songEntity
																			.getPlayurl());// 正在下载

														} else {
															downloader
																	.delete(songEntity
																			.getPlayurl());

														}
													}
												} else {
													if (!dao.isHasInfors(songEntity
															.getPlayurl())) {
														dao.delete(songEntity
																.getPlayurl());
													}
												}

												// Only the finished file at filePath is deleted
												// here; fileTempPath is not touched in this method.
												Tools.delFile(filePath);
												// A downloaded song can also be a favourite, so its
												// favourite record is removed by conid too.
												if (dao.isHasSong(String
														.valueOf(songEntity
																.getConid()))) {
													dao.deleteFav(String
															.valueOf(songEntity
																	.getConid()));
								
												}
												notPlayStatu();
												delItemListener.delItem(
														songEntity, isFave);
												item_del_img
														.setVisibility(View.GONE);

												show_bar.setVisibility(View.GONE);
												percent_progress_tv
														.setVisibility(View.GONE
																);
												// The cover goes gray from the stored drawable,
												// matching the download look.
												show_img.setBackgroundDrawable(Tools
														.imgToGray(drawable));
												spause_img
														.setVisibility(View.GONE);
												EXIST_FILE = false;
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {

										}
									}).show();
				}
			});

			// The delete icon stays only for items that have a finished file or are favourites.
			if (!Tools.isFileExist(filePath) && !isFave) {
				item_del_img.setVisibility(View.GONE);
			}

			// The cover is cached on the SD card under the small picture's file name. A cached
			// file is used directly; otherwise it is fetched through the AsyncImageLoader.
			imgfilePath = Contast.FOLDER_IMAGE
					+ Tools.fileName(songEntity.getPic_s());
			if (!Tools.isFileExist(Contast.FOLDER_IMAGE)) {
				Tools.createFile(Contast.FOLDER_IMAGE);
			}
			System.out.println(imgfilePath);
			if (Tools.isFileExist(imgfilePath)) {
				// Cover colour follows EXIST_FILE: colour when playable, gray otherwise.
				drawable = Drawable.createFromPath(imgfilePath);

				if (EXIST_FILE) {
					show_img.setBackgroundDrawable(drawable);
				} else {

					show_img.setBackgroundDrawable(Tools.imgToGray(drawable));
				}
			} else {
				// The tag holds the picture URL this cell expects.
				show_img.setTag(songEntity.getPic_s());
				Drawable d = loader.loadDrawable(songEntity.getPic_s(),
						new AsyncImageLoader.ImageCallback() {
							// The callback saves the image to the cache if it is not there yet,
							// then colours it by EXIST_FILE at the moment the image arrives, not
							// when it was requested.
							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {

								if (imageDrawable != null) {

									if (!Tools.isFileExist(imgfilePath)) {
										Tools.saveImg2SD(imageDrawable,
												imgfilePath);

									}
									drawable = imageDrawable;
									if (EXIST_FILE) {
										show_img.setBackgroundDrawable(imageDrawable);
									} else {
										show_img.setBackgroundDrawable(Tools
												.imgToGray(imageDrawable));
									}

								}
							}
						});
				// A drawable the loader returns at once is applied as returned, without the gray
				// step and without being stored in drawable.
				if (d != null) {
					show_img.setBackgroundDrawable(d);
				}
			}

			// Gives press feedback: down, move and ACTION_MASK show the pressed frame, and any
			// other action restores the normal one, both chosen by EXIST_FILE.
			touming_img.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN
							|| event.getAction() == MotionEvent.ACTION_MOVE
							|| event.getAction() == MotionEvent.ACTION_MASK) {
						if (EXIST_FILE) {

							canPlayPressStatu();
						} else {

							notPlayPressStatu();
						}
					} else {
						if (EXIST_FILE) {

							canPlayStatu();
						} else {

							notPlayStatu();
						}
					}
					// Returning false leaves the event unconsumed, so the click listener below
					// still receives the tap.
					return false;
				}
			});
			// Tap handling checks in order. A playable file opens VideoPlayer; otherwise no
			// network, no mobile or Wi-Fi connection, or no SD card each post a toast message;
			// otherwise the tap toggles the download.
			touming_img.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					System.out.println(songEntity.getPlayurl());

					if (Tools.isFileExist(filePath)
							&& dao.isHasInfors(songEntity.getPlayurl())) {// 如果上次点击是为了暂停下载,所以每次点击都扫描一便文件夹
						// The song and the favourite flag travel in the Bundle under
						// SONG_ENTITY_KEY and ISFAV_KEY.
						Intent intent = new Intent(context, VideoPlayer.class);
						Bundle bundle = new Bundle();
						bundle.putSerializable("SONG_ENTITY_KEY",
								songEntity);
						bundle.putBoolean("ISFAV_KEY", isFave);
						intent.putExtras(bundle);
						context.startActivity(intent);

					} else if (!NetworkHttpManager
							.isNetworkAvailable(activity)) {
						Message message = Message.obtain();
						message.what = NOT_NET;
						handler.sendMessage(message);
					} else if (!Tools.getIS3G(context)
							&& !NetworkHttpManager.isWiFiActive(context)) {

						Message message = Message.obtain();
						message.what = TIP_NO3G;
						handler.sendMessage(message);
					} else if (!Tools.checkSDCardExist()) {
						Message message = Message.obtain();
						message.what = NO_SDCARD;
						handler.sendMessage(message);
					} else {
						// 有网络,sdcard

						if (MyApplication.getInstance().downloaderMap() != null
								&& !MyApplication.getInstance()
										.downloaderMap().isEmpty()) {// 有文件在下载

							// If this URL's downloader is running, the tap pauses it and switches
							// the cell to the paused look. Otherwise, including when the map has
							// no entry for this URL, the tap starts or resumes it.
							Downloader downloader = MyApplication
									.getInstance()
									.downloaderMap()
									.get(songEntity
											.getPlayurl());
							if (downloader != null
									&& downloader.isdownloading()) {
								loading = false;
								spause_img.setVisibility(View.VISIBLE);
								hideProgress();
								downloader.pause();
								Contast.isDownLoadStatu = false;

							} else {
								// loading is cleared so that startDownload really starts rather
								// than only restoring progress.
								loading = false;
								spause_img.setVisibility(View.GONE);
								startDownload(
										songEntity.getPlayurl(),
										fileTempPath);

							}

						} else {// 没有一个文件有下载动作:第一次点击有文件下载

							loading = false;
							startDownload(songEntity.getPlayurl(), fileTempPath);// 第一次点击有文件下载
							item_del_img.setVisibility(View.VISIBLE);
						}
					}
				}
			});

		}
	}

	/**
	 * Registration here and unregistration in onDetachedFromWindow must stay paired, because
	 * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		context.registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDetachedFromWindow() {
		context.unregisterReceiver(receiver);
		super.onDetachedFromWindow();
	}

	public void setDelItemListener(DelItemListeners delItemListener) {
		this.delItemListener = delItemListener;
	}

	public boolean isFave() {
		return isFave;
	}

	/**
	 * Playable look: video frame, no pause icon, and the first N stars lit for a rating of N.
	 * Stars above N are never set by these style methods.
	 */
	private void canPlayStatu() {
		left_iv.setBackgroundResource(R.drawable.vedboxl);
		right_iv.setBackgroundResource(R.drawable.vedboxr);
		bottom_layout.setBackgroundResource(R.drawable.vedboxb);
		middle_iv.setBackgroundResource(R.drawable.vedboxm);
		spause_img.setVisibility(View.GONE);
		if (star_count.equals("1")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("2")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("3")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
			three_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("4")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
			three_iv.setBackgroundResource(R.drawable.star_light);
			four_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("5")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
			three_iv.setBackgroundResource(R.drawable.star_light);
			four_iv.setBackgroundResource(R.drawable.star_light);
			five_iv.setBackgroundResource(R.drawable.star_light);
		}

	}

	/**
	 * Pressed variant of the playable look, with the same star rule.
	 */
	private void canPlayPressStatu() {
		left_iv.setBackgroundResource(R.drawable.vedboxlh);
		right_iv.setBackgroundResource(R.drawable.vedboxrh);
		bottom_layout.setBackgroundResource(R.drawable.vedboxbh);
		middle_iv.setBackgroundResource(R.drawable.vedboxmh);
		spause_img.setVisibility(View.GONE);
		if (star_count.equals("1")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("2")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("3")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
			three_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("4")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
			three_iv.setBackgroundResource(R.drawable.star_light);
			four_iv.setBackgroundResource(R.drawable.star_light);
		} else if (star_count.equals("5")) {
			one_iv.setBackgroundResource(R.drawable.star_light);
			two_iv.setBackgroundResource(R.drawable.star_light);
			three_iv.setBackgroundResource(R.drawable.star_light);
			four_iv.setBackgroundResource(R.drawable.star_light);
			five_iv.setBackgroundResource(R.drawable.star_light);
		}

	}

	/**
	 * Download look with the first N stars gray; unlike canPlayStatu, it leaves the pause icon as
	 * it is.
	 */
	private void notPlayStatu() {
		left_iv.setBackgroundResource(R.drawable.downnormall);
		right_iv.setBackgroundResource(R.drawable.downnormalr);
		bottom_layout.setBackgroundResource(R.drawable.downnormalb);
		middle_iv.setBackgroundResource(R.drawable.downnormalm);
		if (star_count.equals("1")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("2")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("3")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
			three_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("4")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
			three_iv.setBackgroundResource(R.drawable.star_gray);
			four_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("5")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
			three_iv.setBackgroundResource(R.drawable.star_gray);
			four_iv.setBackgroundResource(R.drawable.star_gray);
			five_iv.setBackgroundResource(R.drawable.star_gray);
		}
	}

	/**
	 * Pressed variant of the download look.
	 */
	private void notPlayPressStatu() {
		left_iv.setBackgroundResource(R.drawable.downlhov);
		right_iv.setBackgroundResource(R.drawable.downrhov);
		bottom_layout.setBackgroundResource(R.drawable.downbhov);
		middle_iv.setBackgroundResource(R.drawable.downmhov);
		if (star_count.equals("1")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("2")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("3")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
			three_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("4")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
			three_iv.setBackgroundResource(R.drawable.star_gray);
			four_iv.setBackgroundResource(R.drawable.star_gray);
		} else if (star_count.equals("5")) {
			one_iv.setBackgroundResource(R.drawable.star_gray);
			two_iv.setBackgroundResource(R.drawable.star_gray);
			three_iv.setBackgroundResource(R.drawable.star_gray);
			four_iv.setBackgroundResource(R.drawable.star_gray);
			five_iv.setBackgroundResource(R.drawable.star_gray);
		}
	}

	/**
	 * Called after a confirmed delete with the entity and whether it was shown as a favourite.
	 */
	public interface DelItemListeners {
		void delItem(SongEntity songEntity, boolean isFav);
	}

	/**
	 * Runs on the Looper of the thread that built the item, so Downloader messages sent here
	 * update views on that thread. Every case returns true, marking the message handled.
	 */
	Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// INIT rebuilds the whole state through setView.
			case INIT:
				setView();
				break;
			case UPDATE_ProgressBar:
				// arg1 is the amount just downloaded, added to the bar. Example: with max 2000 and
				// progress 500, arg1 300 gives progress 800, and 800 / 2000 * 100 = 40%.
				int length = msg.arg1;
				if (show_bar != null) {
					show_bar.incrementProgressBy(length);

					current = show_bar.getProgress();

					maxlength = show_bar.getMax();

					percent = (int) (current / maxlength * 100);
					if (percent_progress_tv != null) {
						percent_progress_tv.setText(String.valueOf(percent)
								+ "%");
					}
					if (show_bar.getProgress() < show_bar.getMax()) {

					}
				}

				break;
			// Completion clears the URL's Dao record and marks the file playable. It moves the
			// temp file to filePath, or drops the temp file when a finished file already exists,
			// asks for the next download, then switches to the colour look.
			case IS_LOADED:
				String urlSong = (String) msg.obj;
				dao.delete(urlSong);
				EXIST_FILE = true;

				if (!Tools.isFileExist(filePath)) {
					File file = new File(fileTempPath);
					file.renameTo(new File(filePath));

				} else {
					Tools.delFile(fileTempPath);
				}

				// 有文件下载完成，开始下一个文件的下载
				sendNextSongLoad();

				show_bar.setVisibility(View.GONE);
				percent_progress_tv.setVisibility(View.GONE);
				// The cover is recoloured from the stored drawable.
				show_img.setBackgroundDrawable(Tools.imgToColor(drawable));
				canPlayStatu();
				Toast.makeText(context, songEntity.getTitle() + "下载完成!",
						Toast.LENGTH_LONG).show();

				break;

			case TIP_HAVEDOWN:
				Toast.makeText(context, "别急有其它文件在下载!", Toast.LENGTH_LONG)
						.show();

				break;
			case TIP_NO3G:
				Toast.makeText(context, R.string.no_wifi_tip, Toast.LENGTH_LONG)
						.show();
				break;
			case NO_SDCARD:
				Toast.makeText(context, R.string.no_sdcard_tip,
						Toast.LENGTH_LONG).show();
				break;
			case NOT_NET:
				Toast.makeText(context, R.string.no_net_tip,
						Toast.LENGTH_LONG).show();
				break;
			// Code 100 switches to the paused look; code 200 switches back to the downloading
			// look.
			case 100:
				spause_img.setVisibility(View.VISIBLE);
				hideProgress();
				break;
			case 200:
				spause_img.setVisibility(View.GONE);
				show_bar.setVisibility(View.VISIBLE);
				percent_progress_tv.setVisibility(View.VISIBLE);
				break;

			}
			return true;
		}
	});

	// 内部类，广播
	private class MyBroadcastReciver extends BroadcastReceiver {

		/**
		 * Handles the three actions in the filter; it runs only while the cell is attached.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Map<String, Downloader> myMap = MyApplication.getInstance()
					.downloaderMap();
			System.out.println("初始化了几个下载器!" + myMap.size());

			String action = intent.getAction();
			// Each item pauses only its own downloader, and only when that entry is running and
			// its URL differs from the broadcast URL. Example: item A's download a is running and
			// item B broadcasts b. In A, a differs from b, is running and is A's URL, so A pauses
			// it and shows the paused look. B's receiver skips b, and a is not B's URL.
			if (action.equals(downstackFilter)) {

				if (!EXIST_FILE) {// 在下载就是一个文件每次加载listview都会出现此情况
					String songurl = intent.getStringExtra("SONGID_KEY");
					if (myMap != null && !myMap.isEmpty()) {
						Iterator<Map.Entry<String, Downloader>> it = myMap
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<String, Downloader> entry = it.next();
							String key = entry.getKey();
							Downloader value = entry.getValue();
							if (songurl != null && key != null
									&& !key.equals(songurl)) {
								if (value.isdownloading()) {
									if (key.equals(songEntity.getPlayurl())) {
										value.pause();

										show_bar.setVisibility(View.GONE);
										percent_progress_tv
												.setVisibility(View.GONE);
										spause_img.setVisibility(View.VISIBLE);
									}

								}
							}

						}
					}
				}
			} else if (action.equals("android.intent.action.delfile")) {
				// Here SONGID_KEY holds the conid as an int, unlike the URL string used with
				// downstackFilter; -1 is the default when the extra is absent.
				int songId = intent.getIntExtra("SONGID_KEY", -1);
				if (songId == songEntity.getConid()) {
					// The matching item falls back to the download look and, after the same
					// network checks as a tap, downloads again into fileTempPath. Whether that
					// really starts depends on loading.
					notPlayStatu();
					item_del_img.setVisibility(View.GONE);
					show_img.setBackgroundDrawable(Tools.imgToGray(drawable));
					EXIST_FILE = false;
					if (!NetworkHttpManager.isNetworkAvailable(activity)) {
						Message message = Message.obtain();
						message.what = NOT_NET;
						handler.sendMessage(message);
					} else if (!Tools.getIS3G(context)
							&& !NetworkHttpManager.isWiFiActive(context)) {

						Message message = Message.obtain();
						message.what = TIP_NO3G;
						handler.sendMessage(message);
					} else {
						// 有网络
						startDownload(songEntity.getPlayurl(),
								fileTempPath);
					}

				}
			} else if (action.equals(downstackNextFilter)) {
				// 下载完成后，获取下一个文件的Url
				String downUrl = intent.getStringExtra(nextLoadUrl_Key);
				// Only the item whose play URL equals the broadcast URL starts its download.
				if (myMap != null && !myMap.isEmpty()) {
					if (downUrl != null
							&& downUrl.equals(songEntity.getPlayurl())) {

						startDownload(songEntity.getPlayurl(),
								fileTempPath);

					}

				}
			}
		}

	}

	/**
	 * Asks for the next download by broadcasting the first key in the map's iteration order. Which
	 * key that is depends on the Map type behind downloaderMap, and no entry is removed here.
	 */
	private void sendNextSongLoad() {
		// 有文件下载完成，开始下一个文件的下载
		Map<String, Downloader> myMap = MyApplication.getInstance()
				.downloaderMap();
		if (myMap != null && !myMap.isEmpty()) {
			Iterator<Map.Entry<String, Downloader>> it = myMap.entrySet().iterator();
			if (it.hasNext()) {
				Map.Entry<String, Downloader> entry = it.next();
				String key = entry.getKey();
				// 将下一个文件的Url传过去。
				Intent intent = new Intent();
				intent.setAction(downstackNextFilter);
				intent.putExtra(nextLoadUrl_Key, key);
				// Every attached item receives this broadcast, but only the item with that URL
				// reacts.
				context.sendBroadcast(intent);
			}
		}

	}

}
