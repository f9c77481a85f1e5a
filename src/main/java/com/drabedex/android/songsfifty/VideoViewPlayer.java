/*
 * Plays a playlist of videos handed in through the launching Intent, and can play a separate clip
 * before each item while a banner shows a countdown. Control flows from initData's delayed
 * playCurrent, through playVideo, to onPlayEnd on completion, which decides whether the banner
 * clip or the next item runs. Remote items stream through an HttpProxyCacheServer, whose
 * onCacheAvailable callbacks drive the seek bar's secondary progress, the row's donut progress and
 * the local download records. EventBus events tagged "2" keep the two list adapters' download
 * icons in step with DownloadService. Control overlays are shown and hidden through delayed
 * handler messages.
 */
package com.drabedex.android.songsfifty;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.drabedex.android.songsEnglish.proguard.AgeDao;
import com.drabedex.android.songsEnglish.proguard.BaseRecyclerAdapter;
import com.drabedex.android.songsEnglish.proguard.ColorDividerDecoration;
import com.drabedex.android.songsEnglish.proguard.OnDownloadClickListener;
import com.drabedex.android.songsEnglish.proguard.PermissionConsumer;
import com.drabedex.android.songsEnglish.proguard.SongViewHolder;
import com.drabedex.android.songsEnglish.proguard.VideoListAdapter;
import com.drabedex.android.songsEnglish.proguard.VideoRecyclerAdapter;
import com.drabedex.android.songsfifty.common.GuideView;
import com.drabedex.android.songsfifty.common.SongManager;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.FileModelEvent;
import com.drabedex.android.songsfifty.domain.PlayListEntity;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.domain.UserEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.download.DownloadManager;
import com.drabedex.android.songsfifty.internal.util.MapEntryValidator;
import com.drabedex.android.songsfifty.internal.util.LogUtil;
import com.drabedex.android.songsfifty.net.NetUtil;
import com.drabedex.android.songsfifty.view.DonutProgress;
import com.drabedex.android.videocache.CacheListener;
import com.drabedex.android.videocache.HttpProxyCacheServer;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Registered as a cache listener only for the URL now streaming; playVideo swaps the registration
 * on each remote item and onDestroy removes it.
 */
public class VideoViewPlayer extends BaseActivity implements CacheListener{
	ImageButton playPauseButton;
	LinearLayout advLayout;
	LinearLayout advLayout1;
	View bannerView;
	TextView bannerTimeText;
	Button bannerWebButton;
	ImageButton bannerBackButton;
	ImageView itemDelImage;
	GuideView guideView;
	private TextView titleText;
	VideoView videoView;
	VideoListAdapter listAdapter;
	SeekBar seekBar;
	ListView listView;
	View topView;
	View bottomView;
	View rightView;
	ImageView lockImage;
	TextView currentTimeText;
	TextView totalTimeText;
	ImageView modeImage;
	ImageButton favButton;
	private RelativeLayout videoLayout;
	ImageButton fullScreenButton;
	private VideoRecyclerAdapter videoAdapter;
	private ProgressBar progressBar;
	TextView loadRateText;
	TextView downloadRateText;
	ImageView topBackImage;
	TextView topTitleText;
	private ImageView backImage;
	private ImageView downloadAllImage;
	private RelativeLayout showLayout;
	/**
	 * Index into fileModels; advance and playNext wrap it to 0 after the last item, and
	 * currentModel reads it without a range check.
	 */
	int position = 0;// 当前播放位置
	boolean favorite = false;// 是否收藏
	boolean unlocked = true;// 是否解锁屏幕
	/**
	 * Tracks the user's play/pause choice; onResume restarts playback only while this is true.
	 */
	private boolean playing = true;// 是否播放
	/**
	 * True while the clip from getPlayUrl is playing instead of a list item; onPlayEnd flips it,
	 * and while true taps do not toggle the controls and the lock icon stays hidden.
	 */
	boolean adPlaying = true;// 是否正在播放广告
	private boolean landscape = false;// 是否横屏
	private boolean firstLayout = true;
	private boolean guideNotShown = true;
	boolean stopped = false;
	boolean showAd = true;
	/**
	 * Set by ModeClickListener: 0 loops the list, 1 repeats one item, 2, 3 and 4 stop after 3, 5
	 * and 10 completed items.
	 */
	int playMode = 0;// 循环模式
	int screenWidth = 0;
	/**
	 * Playback offset in milliseconds used to resume: saved on pause, and on a resume after errors
	 * taken from the last positive entry in positions.
	 */
	private int savedPosition = 0;
	/**
	 * Counts completed items for play modes 2 to 4; cleared on every mode change and in mode 0.
	 */
	int playCount = 0;
	boolean localSource = false;
	/**
	 * Last value seen by progressCheckRunnable, which compares it on each 10-second check and then
	 * stores the current one.
	 */
	int lastProgress = -1;
	int progressInterval = 10000;
	List<FileModel> fileModels;
	PlayListEntity playList;
	List<View> guideViews = new ArrayList<View>();
	private RecyclerView videoRecyclerView;
	private LinearLayoutManager layoutManager;
	/**
	 * Guards the one-time bookkeeping in onCacheAvailable at 100%; playVideo clears it for each
	 * new item.
	 */
	boolean completionHandled = false;
	/**
	 * Consecutive errors for the item last added to errorModels; at 10 the item's records are
	 * dropped and playback moves on.
	 */
	int	errorCount =0;
	List<FileModel> errorModels = new ArrayList<>();
	/**
	 * Playback offsets appended by updateProgress every 500 ms; playVideo(0) scans it backwards to
	 * resume after an error, and it is cleared whenever a new item is chosen or the cache
	 * completes.
	 */
	List<Integer> positions = new ArrayList<>();
	/**
	 * Kept so a second ACTION_ALERT_SHOW event does not open another prompt while one is still
	 * showing.
	 */
	AlertDialog alertDialog = null;
	//歌曲
	SongEntity songEntity;
	Context context;

	/**
	 * The three init calls must run in this order: initData fills the views found by initViews,
	 * and its playback start is posted 500 ms later, so the listeners set by initListeners are
	 * already in place when it runs.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		context=this;
		// 检查读写权限
		new RxPermissions(this)
				.request(Manifest.permission.WRITE_EXTERNAL_STORAGE,
						Manifest.permission.READ_EXTERNAL_STORAGE)
				.subscribe(new PermissionConsumer() {
					// A refusal only produces a toast; the player still starts, so local storage
					// features may fail afterwards.
					public void onPermissionResult(@NonNull Boolean granted) {
						if (!granted) {
							Toast.makeText(context,
									"在设置中打开应用权限", Toast.LENGTH_SHORT).show();
						}
					}

					// The RxPermissions stream emits a single Boolean that says whether every
					// requested permission was granted; accept casts it and forwards it.
					@Override
					public void accept(@NonNull Object o) {
						onPermissionResult((Boolean) o);
					}
				});
		initViews();
		initData();
		initListeners();
	}

	/**
	 * Finds every view, then applies the portrait layout once; firstLayout keeps a later call from
	 * resetting the layout.
	 */
	@Override
	protected void initViews() {
		videoView = (VideoView) findViewById(R.id.buffer);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		showLayout = (RelativeLayout) findViewById(R.id.relativelayout_show);
		backImage = (ImageView) findViewById(R.id.back_image);
		titleText = (TextView) findViewById(R.id.tv_title_name);
		downloadAllImage = (ImageView) findViewById(R.id.download_all);
		videoLayout = (RelativeLayout) findViewById(R.id.video_rl);
		videoRecyclerView = (RecyclerView) findViewById(R.id.recycle_view_video);
		topView = findViewById(R.id.videotop);
		bottomView = findViewById(R.id.videobottom);
		rightView = findViewById(R.id.videoright);
		downloadRateText = (TextView) findViewById(R.id.download_rate);
		loadRateText = (TextView) findViewById(R.id.load_rate);
		topBackImage = (ImageView) topView.findViewById(R.id.back_img);
		topTitleText = (TextView) topView.findViewById(R.id.title_tv);
		seekBar = (SeekBar) bottomView.findViewById(R.id.video_seekbar);
		// Progress is kept as a percentage, so updateProgress, the seek handler and the cache
		// percentage all share the 0 to 100 scale.
		seekBar.setMax(100);
		listView = (ListView) rightView.findViewById(R.id.listview);
		modeImage = (ImageView) topView.findViewById(R.id.song_type_img);
		favButton = (ImageButton) bottomView.findViewById(R.id.song_fav_img);
		fullScreenButton = (ImageButton) bottomView
				.findViewById(R.id.image_full_screen);
		totalTimeText = (TextView) bottomView
				.findViewById(R.id.video_time_total);
		currentTimeText = (TextView) bottomView
				.findViewById(R.id.video_time_current);
		lockImage = (ImageView) findViewById(R.id.lock_img);
		playPauseButton = (ImageButton) bottomView
				.findViewById(R.id.video_play_pause);
		advLayout = (LinearLayout) findViewById(R.id.adv_layout);
		advLayout1 = (LinearLayout) findViewById(R.id.adv_layout_1);
		itemDelImage = (ImageView) findViewById(R.id.item_del_img);
		bannerView = findViewById(R.id.videoBanner);
		bannerTimeText = (TextView) findViewById(R.id.banner_time_tv);
		bannerWebButton = (Button) bannerView
				.findViewById(R.id.banner_web_btn);
		bannerBackButton = (ImageButton) bannerView
				.findViewById(R.id.banner_back);
		if (firstLayout) {
			// 首次加载旋转样式
			RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
			// Height keeps a 16:9 frame at full width, for example a 1080-pixel width gives 1080 *
			// 9 / 16 = 607 with integer division.
			para.height = screenWidth * 9 / 16;
			para.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			int[] margin = { 0, 0, 0, 0 };
			para.setMargins(margin[0], margin[1], margin[2], margin[3]);
			videoLayout.setLayoutParams(para);
			topView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
			lockImage.setVisibility(View.GONE);
			showLayout.setVisibility(View.VISIBLE);
			fullScreenButton.setVisibility(View.VISIBLE);
			favButton.setVisibility(View.GONE);
			firstLayout = false;
		}
		
	}

	PopupWindow popupWindow;
	View popupView;
	RelativeLayout rel1, rel2, rel3, rel4, rel5;

	/**
	 * Builds the play-mode menu once; each row gets its own ModeClickListener, which tells rows
	 * apart by comparing the clicked view with the rel fields.
	 */
	private void initPopup() {
		popupView = LayoutInflater.from(context).inflate(
				R.layout.listview_pop, null);
		popupWindow = new PopupWindow(popupView,
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		rel1 = (RelativeLayout) popupView.findViewById(R.id.rel1);
		rel2 = (RelativeLayout) popupView.findViewById(R.id.rel2);
		rel3 = (RelativeLayout) popupView.findViewById(R.id.rel3);
		rel4 = (RelativeLayout) popupView.findViewById(R.id.rel4);
		rel5 = (RelativeLayout) popupView.findViewById(R.id.rel5);
		rel1.setOnClickListener(new ModeClickListener());
		rel2.setOnClickListener(new ModeClickListener());
		rel3.setOnClickListener(new ModeClickListener());
		rel4.setOnClickListener(new ModeClickListener());
		rel5.setOnClickListener(new ModeClickListener());
	}

	/**
	 * Dismisses the menu, stores the chosen mode, swaps the mode icon and restarts the item count,
	 * so a "stop after N" mode always counts from the next completion.
	 */
	public class ModeClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			popupWindow.dismiss();
			playCount = 0;
			if (v.equals(rel1)) {
				playMode = 0;
				modeImage.setImageResource(R.drawable.circle_mode);
			} else if (v.equals(rel2)) {
				playMode = 1;
				modeImage.setImageResource(R.drawable.single_mode);
			} else if (v.equals(rel3)) {
				playMode = 2;
				modeImage.setImageResource(R.drawable.play3songs);
			} else if (v.equals(rel4)) {
				playMode = 3;
				modeImage.setImageResource(R.drawable.play5songs);
			} else if (v.equals(rel5)) {
				playMode = 4;
				modeImage.setImageResource(R.drawable.play10songs);
			}
		}
	}

	/**
	 * Shows the menu anchored below the view at the given offsets; focusable and outside-touchable
	 * are set after showing and then applied through update.
	 */
	public void showPopup(View view, int locationX, int locationY,
			int mAnimationStyle) {
		LogUtil.debug("=======");
		popupWindow.showAsDropDown(view, locationX, locationY);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.update();
		popupWindow.isShowing();
	}

	/**
	 * Reads "pos" and "playlist" from the Intent; if the playlist is absent or has no files the
	 * activity finishes and returns before any adapter is built, so the code below may assume a
	 * non-empty fileModels.
	 */
	@Override
	protected void initData() {
		EventBus.getDefault().register(this);
		guideViews.clear();
		guideViews.add(advLayout);
		guideViews.add(advLayout1);
		position = getIntent().getIntExtra("pos", 0);
		playList = (PlayListEntity) this.getIntent()
				.getSerializableExtra("playlist");
		LogUtil.debug("====pos===" + position);
		fileModels = new ArrayList<FileModel>();
		if (playList == null || playList.getFilelist().isEmpty()) {
			Toast.makeText(context, "播放列表错误!", Toast.LENGTH_SHORT).show();
			finish();
			return;
		} else {
			fileModels.clear();
			fileModels.addAll(playList.getFilelist());
			if (fileModels.size() > 0) {
				listAdapter = new VideoListAdapter(context, fileModels);
				listView.setAdapter(listAdapter);
			}
		}
		// The same fileModels list is handed to both the side ListView adapter and the
		// RecyclerView adapter, so the index position selects the same item in both.
		if (fileModels.size() > 0) {
			layoutManager = new LinearLayoutManager(context);
			layoutManager.setAutoMeasureEnabled(true); //自适应大小
			videoAdapter = new VideoRecyclerAdapter(context, fileModels,
					R.layout.item_list_show, R.layout.item_list_show);
			videoRecyclerView.setAdapter(videoAdapter);
			videoRecyclerView.setLayoutManager(layoutManager);
		}
		videoRecyclerView.addItemDecoration(new ColorDividerDecoration(ContextCompat
				.getColor(context,R.color.common_divider_narrow),1,0,0));
		videoRecyclerView.setHasFixedSize(true);
		videoRecyclerView.setNestedScrollingEnabled(false);
		videoRecyclerView.setItemAnimator(new DefaultItemAnimator());
		videoAdapter
				.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener<FileModel>() {
					@Override
					public void onItemClick(View view, int viewType, int position, FileModel data) {
						positions.clear();
						errorModels.clear();
						// Picking a row drops the error history, then sets adPlaying so that
						// playCurrent starts the banner clip first if one exists, or clears the
						// flag and plays the row directly.
						VideoViewPlayer.this.position = position;
						adPlaying = true;
						playCurrent();
					}
				});
		videoAdapter.setOnDownloadClickListener(new OnDownloadClickListener<FileModel>() {
			@Override
			public void onDownloadClick(View view, int position, FileModel mData) {
				startDownload(position, mData.getUrl(), mData);
			}
		});
		initPopup();
		initFavorite();
		// Playback begins half a second later, with every overlay hidden and the banner visible
		// for a possible clip.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				topView.setVisibility(View.GONE);
				bottomView.setVisibility(View.GONE);
				rightView.setVisibility(View.GONE);
				bannerView.setVisibility(View.VISIBLE);
				playCurrent();
			}
		}, 500);
	}

	/**
	 * Message codes for handler: 3 shows the overlays, 4 hides them; hideDelay is the idle time in
	 * milliseconds before a scheduled hide.
	 */
	private final int showControlsMsg = 3;
	private final int hideControlsMsg = 4;
	private int hideDelay = 3000;
	private boolean controlsHidden = false;
	/**
	 * controlsVisible and controlsHidden are always set as opposites by showControls and
	 * hideControls; single tap reads one, double tap the other.
	 */
	private boolean controlsVisible = true;

	/**
	 * Wires every button, the VideoView callbacks, seek handling, gestures and the list clicks.
	 */
	@Override
	protected void initListeners() {
		downloadAllImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDownloadAllClick();
			}
		});
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		fullScreenButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing the current landscape flag toggles the screen: true switches to
				// portrait, false to full-screen landscape; landscape itself is updated later in
				// onConfigurationChanged.
				applyControls(landscape);
				setOrientation(landscape);
				applyLayout(landscape);
			}
		});
		bannerWebButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (songEntity != null) {
					String url = songEntity.getPic_s();
					Intent i = new Intent(context, CommonWebActivity.class);
					i.putExtra("url", url);
					context.startActivity(i);
				}
			}
		});
		bannerBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		itemDelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = null;
				// A stored "isLogin" of 0 means no login, so the user is sent to LoginActivity
				// instead of BannerActivity.
				if (AppUtils.getInt(context, "isLogin") == 0) {
					Toast.makeText(context, "请先登录或注册", Toast.LENGTH_SHORT)
							.show();
					intent = new Intent(context, LoginActivity.class);
				} else {
					hideBanner();
					intent = new Intent(context, BannerActivity.class);
				}
				context.startActivity(intent);
			}
		});
		topBackImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyControls(landscape);
				setOrientation(landscape);
				applyLayout(landscape);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				System.out.println("============onError=");
				// The error is charged to the list item at position, even when the failing stream
				// was the banner clip.
				FileModel mData = fileModels.get(position);
				// The counter restarts only when the failing item is not yet in errorModels; e.g.
				// the first error on item A stores A and makes the count 1, and nine more errors
				// on A reach 10.
				if (!AppUtils.containsModel(errorModels, mData)){//不是同一条才会重置
					errorCount =0;
					errorModels.add(mData);
				}
				errorCount++;
				// After 10 errors the item is treated as broken: its download is cancelled, its
				// record and saved file deleted, the tracking lists cleared, and onPlayEnd moves
				// on.
				if (errorCount==10){
					AppUtils.saveInt(context, 0, "ischecknum");
					positions.clear();
					errorModels.clear();
					errorCount =0;
					if (!NetUtil.isConnected(VideoViewPlayer.this)) {
						Toast.makeText(context, R.string.no_net_tip,
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(context, "视频文件不完整，请重新下载该文件",
								Toast.LENGTH_LONG).show();
					}
					DownloadManager.getInstance().cancel(mData.getUrl());
					AppUtils.saveInt(context, 0, "ischecknum");
					AgeDao.deleteByUrl(context,mData.getUrl());
					AgeDao.deleteFile(context,DownloadManager.getInstance().getSavePath(mData.getUrl()));
					AppUtils.markUncached(mData, context);
					AppUtils.markCached(mData, context);
					onPlayEnd();
				}else{
					progressBar.setVisibility(View.VISIBLE);
					// Otherwise a retry is scheduled in 3 s; playNextRunnable replays the same
					// item from the last recorded offset, and onPause cancels it.
					handler.postDelayed(playNextRunnable, 3000);
				}
				// Returning true marks the error handled, so the VideoView does not also fire its
				// completion callback for it.
				return true;
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onPlayEnd();
			}
		});
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				System.out.println("==================onPrepared=");
				// 正常缓冲完成
				progressBar.setVisibility(View.GONE);
				loadRateText.setVisibility(View.GONE);
				downloadRateText.setVisibility(View.GONE);
				// Clearing any pending hide before scheduling a new one keeps only one hide timer
				// pending.
				removeHide();
				scheduleHide();
				if (adPlaying) {
					// The banner countdown starts at the clip's full length and is then lowered by
					// updateProgress.
					int timeleft = MapEntryValidator.toSeconds(videoView.getDuration());
					bannerTimeText.setText("广告还有 " + timeleft + " S");
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Progress updates pause while the thumb is dragged, so the 500 ms refresh does
				// not pull the thumb back mid-drag.
				progressUpdater.start();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				progressUpdater.stop();
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					// Seeks only inside the cached part: with 40% cached, dropping the thumb at 30
					// seeks to 30% of the duration, while 60 is ignored; local files set the
					// secondary progress to 100 so any point works.
					if (seekBar.getSecondaryProgress() >= progress) {
						int newProgress = progress
								* videoView.getDuration() / 100;
						videoView.seekTo(newProgress);
					}
				}
			}
		});

		// Taps reach this detector only through onTouchEvent, and the VideoView or overlay views
		// can take a touch before the activity sees it.
		gestureDetector = new GestureDetector(
				new GestureDetector.SimpleOnGestureListener() {

					@Override
					public boolean onSingleTapConfirmed(MotionEvent event) {
						// During the banner clip taps are consumed but change nothing, so the
						// controls stay hidden.
						if (adPlaying) {
							return true;
						}
						// When locked, taps do nothing; the lock icon's own click is the way to
						// unlock.
						if (unlocked) {
							if (!controlsVisible) {
								showControls();
							} else {
								hideControls();
							}
							removeHide();
							scheduleHide();
						}
						return true;
					}

					@Override
					public boolean onDoubleTap(MotionEvent event) {
						if (adPlaying) {
							return true;
						}
						if (unlocked) {
							if (controlsHidden) {
								showControls();
							} else {
								hideControls();
							}
							removeHide();
							scheduleHide();
						}
						return true;
					}

					@Override
					public void onLongPress(MotionEvent e) {
					}

				});
		playPauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (playing) {
					removeHide();
					scheduleHide();
					// The offset is stored before pausing, and resuming seeks back to it before
					// start.
					savedPosition = videoView.getCurrentPosition();
					LogUtil.debug("=====positions222======" + savedPosition);
					videoView.pause();
					playing = false;
					playPauseButton
							.setImageResource(R.drawable.mediacontroller_play);
				} else {
					removeHide();
					scheduleHide();
					LogUtil.debug("=====positions111======" + savedPosition);
					videoView.seekTo(savedPosition);
					videoView.start();
					playing = true;
					playPauseButton
							.setImageResource(R.drawable.mediacontroller_pause);
				}
			}
		});
		// Any scroll in the side list restarts the hide timer, so the list stays visible while the
		// user browses it.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				removeHide();
				scheduleHide();
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				positions.clear();
				errorModels.clear();
				VideoViewPlayer.this.position = position;
				adPlaying = true;
				playCurrent();
			}
		});
		lockImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (unlocked) {
					// Locking hides the overlays almost immediately through the handler; unlocking
					// shows them and schedules a normal hide.
					handler.removeMessages(hideControlsMsg);
					handler.sendEmptyMessageDelayed(hideControlsMsg, 1);
					unlocked = false;
					lockImage.setImageResource(R.drawable.video_player_lock);
				} else {
					handler.removeMessages(showControlsMsg);
					handler.sendEmptyMessageDelayed(showControlsMsg, 1);
					removeHide();
					scheduleHide();
					unlocked = true;
					lockImage.setImageResource(R.drawable.video_player_unlock);
				}
			}
		});
		modeImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeHide();
				scheduleHide();
				// The menu is placed near the right end of the top bar, 126 pixels in from its
				// right edge.
				showPopup(topView, topView.getWidth() - 126, 0, 0);
			}
		});
		favButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The favourite flag and icon are flipped here; initFavorite resets both from
				// stored state on each new item.
				if (favorite == true) {
					Toast.makeText(context, "取消收藏", Toast.LENGTH_SHORT).show();
					favButton.setImageResource(R.drawable.fav_false);
					removeFav();
					favorite = false;
				} else {
					favorite = true;
					Toast.makeText(context, "收藏成功", Toast.LENGTH_SHORT).show();
					favButton.setImageResource(R.drawable.fav_true);
					FileModel mData = currentModel();
					AppUtils.addFavorite(context, mData);
				}
			}
		});
	}

	/**
	 * Runs show and hide requests on the main thread, so a delayed message can cancel or replace a
	 * pending one through removeMessages.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case showControlsMsg:
				showControls();
				break;
			case hideControlsMsg:
				hideControls();
				break;
			default:
				break;
			}
			// Returning false also lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});
	Runnable guideRunnable = new Runnable() {
		@Override
		public void run() {
			showGuide();
		}
	};
	/**
	 * Clears the banner state and replays the current item with start mode 0, which resumes from
	 * the last recorded offset; used as the delayed retry after a playback error.
	 */
	Runnable playNextRunnable = new Runnable() {
		@Override
		public void run() {
			// 切换播放状态
			adPlaying = false;
			playVideo(0);
		}
	};
	/**
	 * Once posted, it reposts itself every progressInterval milliseconds and only logs whether the
	 * progress bar moved; onPause removes it.
	 */
	Runnable progressCheckRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				if (lastProgress == progressBar.getProgress()) {
					LogUtil.debug("===============pb==进度条没有更新");
				} else {
					LogUtil.debug("===============pb.getProgress="
							+ progressBar.getProgress());
				}
				// The next run is posted before lastProgress is stored, so an exception when
				// reading the bar skips both steps and stops the cycle.
				handler.postDelayed(this, progressInterval);
				lastProgress = progressBar.getProgress();
			} catch (Exception e) {
			}

		}
	};

	private GestureDetector gestureDetector;

	/**
	 * The guide appears only in landscape and only while the stored "isShow" value is 0; after
	 * that guideNotShown makes later rotations redisplay the same guide instead of creating a new
	 * one.
	 */
	void showGuide() {
		if ((AppUtils.getInt(context, "isShow") == 0) && landscape) {
			guideView = new GuideView(VideoViewPlayer.this, guideViews,
					itemDelImage);
			guideView.show();
			guideNotShown = false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Back in landscape returns to the portrait layout instead of leaving; only an initial
			// press counts, since repeats are passed to the superclass.
			if (landscape) {
				applyControls(landscape);
				setOrientation(landscape);
				applyLayout(landscape);
				return true;
			} else {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 改变方向
	 **/
	protected void setOrientation(boolean isLandscape) {
		// The flag describes the current state, so true requests portrait and false requests
		// landscape; the request is skipped when that orientation is already set.
		if (isLandscape) {
			// 设置竖屏
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			// 设置横屏
			if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
	}

	/**
	 * 旋转屏幕
	 */
	private void applyLayout(boolean isLandscape) {
		int[] margin = { 0, 0, 0, 0 };
		RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) videoLayout.getLayoutParams();
		// True restores the windowed 16:9 frame and clears the fullscreen flags; false sets
		// FLAG_FULLSCREEN and stretches the video frame to fill its parent.
		if (isLandscape) {
			// 窗口
			final WindowManager.LayoutParams attrs = getWindow()
					.getAttributes();
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
			getWindow()
					.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			para.height = screenWidth * 9 / 16;
			para.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			para.setMargins(margin[0], margin[1], margin[2], margin[3]);
		} else {
			// 全屏
			final WindowManager.LayoutParams attrs1 = getWindow()
					.getAttributes();
			attrs1.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
			getWindow().setAttributes(attrs1);
			para.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			para.addRule(RelativeLayout.CENTER_IN_PARENT);
			para.setMargins(margin[0], margin[1], margin[2], margin[3]);
		}
		videoLayout.setLayoutParams(para);
	}

	private void applyControls(boolean isLandscape) {
		// True shows the portrait controls only; false shows the landscape controls, and when the
		// screen is locked only the lock icon stays visible.
		if (isLandscape) {
			// 2竖屏
			bottomView.setVisibility(View.VISIBLE);
			showLayout.setVisibility(View.VISIBLE);
			topView.setVisibility(View.GONE);
			rightView.setVisibility(View.GONE);
			lockImage.setVisibility(View.GONE);
			fullScreenButton.setVisibility(View.VISIBLE);
			favButton.setVisibility(View.GONE);
		} else {
			// 1横屏
			showLayout.setVisibility(View.GONE);
			fullScreenButton.setVisibility(View.GONE);
			if (unlocked) {
				topView.setVisibility(View.VISIBLE);
				bottomView.setVisibility(View.VISIBLE);
				rightView.setVisibility(View.VISIBLE);
				lockImage.setVisibility(View.VISIBLE);
				favButton.setVisibility(View.VISIBLE);
			} else {
				topView.setVisibility(View.GONE);
				bottomView.setVisibility(View.GONE);
				rightView.setVisibility(View.GONE);
				lockImage.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Starts a DownloadService for every item whose progress is in 0 to 99, marking its row with
	 * -1 first so a later count skips it.
	 */
	void downloadAll() {
		for (int i = 0; i < fileModels.size(); i++) {
			FileModel fileModel = fileModels.get(i);
			int progress = fileModel.getProgress();
			if (progress >= 0 && progress < 100) {
				videoAdapter.getItem(i).setProgress(-1);
				videoAdapter.notifyItemChanged(i);
				DownloadService.start(context, i,
						fileModel.getUrl(), fileModel);
			}
		}
	}

	/**
	 * Set once the user confirms a full download; nothing in this class sets it back, so later
	 * taps only show the "downloading" toast.
	 */
	private boolean downloadingAll;

	void onDownloadAllClick() {
		int count = 0;
		for (int i = 0; i < fileModels.size(); i++) {
			FileModel fileModel = fileModels.get(i);
			int progress = fileModel.getProgress();
			// Counts items still to fetch; e.g. progresses 0, 50, 100 and -1 give a count of 2,
			// since 100 is complete and -1 is already queued.
			if (progress >= 0 && progress < 100) {
				count++;
			}
		}

		if (downloadingAll) {
			Toast.makeText(context, "正在下载歌曲中。", Toast.LENGTH_SHORT).show();
		} else if (count > 0) {
			new AlertDialog.Builder(context)
					.setTitle("下载")
					.setMessage("将下载" + count + "首歌曲")
					.setNegativeButton(android.R.string.cancel,
							null)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									downloadAll();
									downloadingAll = true;
								}
							}).setCancelable(true)
					.create().show();
		} else {
			Toast.makeText(context, "你已经下载完所有的歌曲", Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Called on completion and after repeated errors. With a banner clip available, adPlaying
	 * alternates: an item's end advances and plays the clip, and the clip's end plays that item.
	 * Without one it advances and plays the next item at once.
	 */
	void onPlayEnd() {
		videoView.stopPlayback();
		// 获取广告播放路径
		String adUrl = getPlayUrl();
		// getPlayUrl is queried again here, so whether a clip plays depends on what it returns
		// now, not on what played before.
		if (adUrl.length() > 0) {
			adPlaying = !adPlaying;
		} else {
			adPlaying = false;
			advance();
		}
		// 切换播放状态
		if (adPlaying) {
			// The position moves on before the clip plays, so the clip's end starts the following
			// item.
			advance();
			playCurrent();
		} else {
			positions.clear();
			errorModels.clear();
			// In single-repeat mode advance leaves position unchanged, and the offset resets to 0
			// so the same item restarts from the beginning.
			if (playMode == 1) {// 单曲循环
				savedPosition = 0;
			} else {
				String message = "";
				// For example in mode 2, the third completed item makes playCount 3, which shows a
				// toast and finishes the activity.
				if (playMode == 2) {// 播放3部后停止
					playCount += 1;
					if (playCount == 3) {
						message = "3部播放停止";
						Toast.makeText(context, message, Toast.LENGTH_LONG)
								.show();
						videoView.stopPlayback();
						finish();
					}
				} else if (playMode == 3) {
					playCount += 1;
					if (playCount == 5) {
						message = "5部播放停止";
						Toast.makeText(context, message, Toast.LENGTH_LONG)
								.show();
						videoView.stopPlayback();
						finish();
					}
				} else if (playMode == 4) {
					playCount += 1;
					if (playCount == 10) {
						message = "10部播放停止";
						Toast.makeText(context, message, Toast.LENGTH_LONG)
								.show();
						videoView.stopPlayback();
						finish();
					}
				} else {
					playCount = 0;
				}
			}
			// Skipped once finish was called above, so no new item starts on a closing screen.
			if (!isFinishing()) playVideo(1);
		}
	}

	/**
	 * Loads the item at position; startMode 0 resumes remote items from the last positive entry in
	 * positions, any other value starts from the beginning. Remote paths stream through the cache
	 * proxy after checkNetwork, and other paths play directly and are recorded as complete
	 * downloads.
	 */
	private void playVideo(int startMode) {
		// Lets onCacheAvailable's one-time completion work run again for this item.
		completionHandled = false;
		progressBar.setVisibility(View.VISIBLE);
		loadRateText.setText("0%");
		loadRateText.setVisibility(View.VISIBLE);
		downloadRateText.setVisibility(View.VISIBLE);
		bannerView.setVisibility(View.GONE);
		initFavorite();
		FileModel mData = currentModel();
		String videoPath = resolvePath(mData);
		titleText.setText(mData.getName().toString());
		topTitleText.setText(mData.getName().toString());
		
		if (fileModels.size() > 0) {
			listAdapter.setSelectedPosition(position);
			listAdapter.notifyDataSetChanged();
			videoAdapter.setSelectedPosition(position);
			videoAdapter.notifyDataSetChanged();
			// Position 0 is selected as is; other positions select the row above so the current
			// one is not pinned to the list's top edge.
			if (position == 0) {
				listView.setSelection(position);
				if (videoRecyclerView!=null){
					scrollToPosition(position);
				}
			} else {
				listView.setSelection(position - 1);
				if (videoRecyclerView!=null){
					scrollToPosition(position);
				}
			}
		}
		showControls();
		handler.removeMessages(hideControlsMsg);
		// Overlays are shown and then hidden almost at once, which leaves the hidden state and
		// cancels any pending hide.
		handler.sendEmptyMessageDelayed(hideControlsMsg, 1);
		// 播放网络资源
		if (videoPath.contains("http:")) {
			// Only paths containing "http:" are streamed; any other string is parsed as a URI
			// below.
			AgeDao.deleteByUrl(context, mData.getUrl());
			AppUtils.saveInt(context,0,"ischecknum");
			// 网络监测&wifi监测
			if (checkNetwork(mData.getUrl())) {
				return;
			}
			// A running download for this URL is cancelled, and the proxy cache fills the file
			// instead.
			DownloadManager.getInstance().cancel(mData.getUrl());
			String url = mData.getUrl();
			HttpProxyCacheServer proxy = MyApplication.getProxy(this);
			// Only the item now playing reports its cached part here.
			proxy.unregisterCacheListener(this);
			// Listening by URL means progress from other proxy requests does not reach
			// onCacheAvailable.
			proxy.registerCacheListener(this, url);
			// Nothing of this stream counts as cached until the proxy reports it.
			seekBar.setSecondaryProgress(0);
			videoView.setVideoPath(proxy.getProxyUrl(url));
			localSource = false;
			if (startMode == 0) {
				// Walks back from the newest sample to the last positive offset; e.g. positions
				// [1200, 4800, 0] resume at 4800, and an empty list keeps savedPosition as it is.
				int index = positions.size();
				while (index > 0) {
					if (positions.get(index - 1) > 0) {
						System.out.println("=="+positions.get(index - 1));
						savedPosition=positions.get(index-1);
						break;
					}
					index--;
				}
				System.out.println("============onError=" + savedPosition);
				videoView.seekTo(savedPosition);
			}
			videoView.start();
		} else {
			// 播放本地资源
			if (!AgeDao.exists(context, mData.getUrl())) {
				// A local file with no download record gets one as fully downloaded, and the
				// status 6 event makes showDownProgress mark its row as downloaded.
				mData.setStates(0);
				mData.setUpdateTime(new Date().getTime() + "");
				mData.setProgress(100);
				AgeDao.insert(context, mData);
				mData.setStatus(6);
				FileModelEvent event = new FileModelEvent();
				event.setFileModel(mData);
				event.setTag("2");
				event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
				EventBus.getDefault().post(
						event);
			}
			// The whole bar counts as available, so the seek handler allows seeking anywhere in a
			// local file.
			seekBar.setSecondaryProgress(100);
			videoView.setVideoURI(Uri.parse(videoPath));
			videoView.start();
			localSource = true;
		}
		// History, analytics events and the play record are written for both local and streamed
		// items.
		AppUtils.saveHistory(context, mData);
		MobclickAgent.onEvent(context, "play");
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("type", "book");
		map.put("play", "3");
		MobclickAgent.onEvent(context, "purchase", map);
		AppUtils.recordPlay(context, mData);
		// 本地播放时预下载下一首
		if (localSource) {
			// While a local file plays, the next item is fetched in the background if it is still
			// remote.
			playNext();
		}
	}

	/**
	 * Plays the banner clip when getPlayUrl returns a path, otherwise clears adPlaying and plays
	 * the current item from the start.
	 */
	private void playCurrent() {
		String url = getPlayUrl();
		// An empty string means no clip, so the item starts at once.
		if (url.length() > 0) {
			bannerView.setVisibility(View.VISIBLE);
			lockImage.setVisibility(View.GONE);
			handler.removeMessages(hideControlsMsg);
			handler.sendEmptyMessageDelayed(hideControlsMsg, 1);
			if (fileModels.size() > 0) {
				listAdapter.setSelectedPosition(position);
				videoAdapter.setSelectedPosition(position);
				videoAdapter.notifyDataSetChanged();
				listAdapter.notifyDataSetChanged();
				if (position == 0) {
					listView.setSelection(position);
				} else {
					listView.setSelection(position - 1);
				}
			}
			// The clip is started straight from its path, without the proxy or checkNetwork.
			videoView.setVideoURI(Uri.parse(url));
			videoView.start();
		} else {
			adPlaying = false;
			playVideo(1);
		}
	}

	/**
	 * 判断网络
	 */
	boolean checkNetwork(String url) {
		// Returns true when playback must not start: no connection, the "play off" setting while
		// not on Wi-Fi, or no storage. In the second case the dialog starts playback later itself.
		if (!NetUtil.isConnected(VideoViewPlayer.this)) {
			if (url.contains("http:")) {
				Toast.makeText(context, R.string.no_net_tip,
						Toast.LENGTH_LONG).show();
			}
			return true;
		}
		// Only the "continue" button plays again; "stop" keeps the setting off and leaves the
		// player idle.
		if (AppUtils.isPlayOff(context) && !NetUtil.isWifi(context)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					VideoViewPlayer.this);
			builder.setTitle("网络播放提示");
			builder.setMessage("您当前正在使用移动网络\n\t继续播放将消耗流量");
			builder.setNegativeButton("停止播放", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					AppUtils.setPlayOff(context);

				}
			});
			builder.setPositiveButton("继续播放",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							AppUtils.setPlayOn(context);
							// Replays the current item from the start; AppUtils.setPlayOn is
							// called before it, so this call is expected to get past the Wi-Fi
							// check.
							playVideo(1);
						}
					});
			builder.create();
			builder.show();
			return true;
		}
		if (!AppUtils.hasStorage(context)) {
			Toast.makeText(context, R.string.no_save_work,
					Toast.LENGTH_LONG).show();
			return true;
		}
		return false;
	}

	/**
	 * Fetches the clip to show before an item; a non-null song is also kept in songEntity for the
	 * banner's web button. Returns an empty string when SongManager returns null.
	 */
	String getPlayUrl() {
		String adUrl = "";
		SongEntity song = SongManager.getInstance().getSong(
				context);
		if (song != null) {
			songEntity = song;
			// The web button is shown only when getPic_s holds a value, since its click opens that
			// string as a page.
			if (songEntity.getPic_s().length() == 0) {
				bannerWebButton.setVisibility(View.GONE);// 按钮
			} else {
				bannerWebButton.setVisibility(View.VISIBLE);// 按钮
			}
			adUrl = SongManager.getInstance().getSongPath(context,
					song);
		} 
		return adUrl;
	}

	// 初始化收藏按钮
	void initFavorite() {
		// Syncs the favourite flag and icon with stored state for the item at position; playVideo
		// calls this for each item.
		FileModel mData = currentModel();
		if (AppUtils.isFavorite(context, mData)) {
			favorite = true;
			favButton.setImageResource(R.drawable.fav_true);
		} else {
			favorite = false;
			favButton.setImageResource(R.drawable.fav_false);
		}
	}

	// 删除收藏
	void removeFav() {
		FileModel mData = currentModel();
		AppUtils.removeFavorite(context, mData);
	}

	// 隐藏广告
	void hideBanner() {
		itemDelImage.setVisibility(View.INVISIBLE);
		advLayout.setVisibility(View.INVISIBLE);
		advLayout1.setVisibility(View.INVISIBLE);
		advLayout.setBackgroundColor(getResources().getColor(
				R.color.banner_bg_gone));
	}

	// 当前播放的歌曲
	FileModel currentModel() {
		// Throws if position is outside fileModels; initData makes sure the list is not empty.
		return fileModels.get(position);
	}

	/**
	 * Looks at the item after position, wrapping from the last back to 0, and starts a background
	 * download when its resolved path is still remote. resolvePath may also add a download record
	 * for a local file.
	 */
	void playNext() {
		int pos = position + 1;
		// position is never below 0 in this class, so this branch runs only if something else sets
		// it negative.
		if (pos < 0) {
			pos = fileModels.size() - 1;
		} else if (pos == fileModels.size()) {
			pos = 0;
		}
		FileModel fileModel = fileModels.get(pos);
		String path = resolvePath(fileModel);
		if (path.contains("http:")) {
			retryDownload(pos, fileModel.getUrl(),
					fileModel);
		}
	}

	// 切换到下一首
	void advance() {
		// Moves to the next item unless single-repeat is on, wraps at the end, and updates both
		// titles; e.g. position 4 in a 5-item list becomes 0.
		if (playMode != 1) {
			position++;
		}
		if (position < 0) {
			position = fileModels.size() - 1;
		} else if (position == fileModels.size()) {
			position = 0;
		}
		FileModel mData = currentModel();
		topTitleText.setText(mData.getName().toString());
		titleText.setText(mData.getName().toString());
	}

	/**
	 * Chooses a local file path or the item's URL. When the item is marked as cached but no local
	 * path exists, or it has no usable local path, the mark is cleared and the URL is returned; a
	 * local file with no record gets one, as in playVideo.
	 */
	String resolvePath(FileModel mData) {
		String videoPath = AppUtils.getLocalPath(mData, context);
		LogUtil.debug("=====path111======" + videoPath);
		// For a cached item the mark is written again, and it is cleared only when no local path
		// was found.
		if (AppUtils.isCacheMarked(context, mData)) { 
			AppUtils.markCached(mData, context);
			if (videoPath.length() == 0) {
				videoPath = mData.getUrl();
				AppUtils.saveInt(context, 0, "ischecknum");
				AppUtils.markUncached(mData, context);
			}
		} else {
			// A local path that itself contains "http:" is treated as having no local copy.
			if (videoPath.length() == 0 || videoPath.contains("http:")) {
				videoPath = mData.getUrl();
				AppUtils.saveInt(context, 0, "ischecknum");
				AppUtils.markUncached(mData, context);
			} else {
				if (!AgeDao.exists(context, mData.getUrl())) {
					mData.setStates(0);
					mData.setUpdateTime(new Date().getTime() + "");
					mData.setProgress(100);
					AgeDao.insert(context, mData);
					//开始播放初始化
					AppUtils.saveInt(context,0,"ischecknum");
					mData.setStatus(6);
					FileModelEvent event = new FileModelEvent();
					event.setFileModel(mData);
					event.setTag("2");
					event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
					EventBus.getDefault().post(
							event);
				}
			}
		}
		return videoPath;
	}

	/**
	 * Called every 500 ms by progressUpdater. Sets the bar to a percentage, e.g. 30000 ms of
	 * 120000 ms gives 25, and falls back to 0 while the duration is unknown.
	 */
	private void updateProgress() {
		try {
			int duration = 0;
			int currentPosition = videoView.getCurrentPosition();
			duration = videoView.getDuration();
			if (duration > 0) {
				seekBar.setProgress(currentPosition * 100
						/ videoView.getDuration());
			} else {
				seekBar.setProgress(0);
			}
			totalTimeText.setText(MapEntryValidator.formatTime(duration));
			currentTimeText.setText(MapEntryValidator.formatTime(currentPosition));
			// Every tick is recorded, so after an error playVideo(0) can resume from the last
			// sample.
			positions.add(currentPosition);
			// The banner countdown is whole seconds of the length minus whole seconds played, each
			// converted separately.
			if (adPlaying) {
				int ttime = MapEntryValidator.toSeconds(duration);
				currentPosition = MapEntryValidator.toSeconds(currentPosition);
				int timeleft = ttime - currentPosition;
				bannerTimeText.setText("广告还有 " + timeleft + " S");
			}
		} catch (Exception e) {
		}
	}

	/**
	 * removeHide and scheduleHide are called as a pair to restart the idle timer; scheduleHide
	 * alone would add a second pending hide.
	 */
	private void removeHide() {
		handler.removeMessages(hideControlsMsg);
	}

	private void scheduleHide() {
		handler.sendEmptyMessageDelayed(hideControlsMsg, hideDelay);
	}

	/**
	 * Top bar and side list appear only in landscape; the bottom bar appears in both orientations.
	 */
	private void showControls() {
		if (landscape) {
			topView.setVisibility(View.VISIBLE);
			rightView.setVisibility(View.VISIBLE);
			if (!adPlaying) {
				lockImage.setVisibility(View.VISIBLE);
			} else {
				lockImage.setVisibility(View.GONE);
			}
		}
		bottomView.setVisibility(View.VISIBLE);
		controlsHidden = false;
		controlsVisible = true;
	}

	/**
	 * Also closes the play-mode menu, so it never stays open over hidden controls.
	 */
	private void hideControls() {
		popupWindow.dismiss();
		bottomView.setVisibility(View.GONE);
		topView.setVisibility(View.GONE);
		rightView.setVisibility(View.GONE);
		controlsHidden = true;
		controlsVisible = false;
		// The lock icon stays on screen only while locked outside a banner clip, so it can still
		// be tapped to unlock.
		if (!unlocked && !adPlaying) {
			lockImage.setVisibility(View.VISIBLE);
		} else {
			lockImage.setVisibility(View.GONE);
		}
	}

	/**
	 * The landscape flag is set only here, from the new configuration, which is why the toggle
	 * buttons pass its value from before the rotation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			landscape = true;
			// The first landscape turn shows the guide after 2 s; later turns redisplay the same
			// guide, and both only while shouldShowAds allows it.
			if (guideNotShown) {
				if (shouldShowAds()) {
					handler.postDelayed(guideRunnable, 2000);
				}
			} else {
				if (shouldShowAds()) {
					if (guideView != null) {
						guideView.redisplay();
					}
				}
			}
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Back in portrait the guide is hidden and the list below the video scrolls to the
			// item now playing.
			landscape = false;
			if (guideView != null) {
				guideView.hide();
			}
			if (videoRecyclerView!=null){
				scrollToPosition(position);
			}
		}
	}

	/**
	 * A target above or at the first visible row is scrolled to, one already on screen is left
	 * alone, and one further down is scrolled two rows past when possible. E.g. rows 0 to 4
	 * visible, target 7 in a 10-item list scrolls to 9.
	 */
	private void scrollToPosition(int target) {
		int firstItemPosition = layoutManager.findFirstVisibleItemPosition();
		int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
		if (target <= firstItemPosition) {
			videoRecyclerView.smoothScrollToPosition(target);
		} else if (target <= lastVisiblePosition) {
			return;
		} else {
			int move = target+2;
			if (move<fileModels.size()){
				videoRecyclerView.smoothScrollToPosition(move);
			}else{
				videoRecyclerView.smoothScrollToPosition(target);
			}
		}
	}

	/**
	 * A self-repeating handler: start sends one message, and each message runs updateProgress and
	 * queues the next 500 ms later; stop drops the queued message and ends the loop.
	 */
	private final class ProgressUpdater extends Handler {
		public void start() {
			sendEmptyMessage(0);
		}

		public void stop() {
			removeMessages(0);
		}

		@Override
		public void handleMessage(Message msg) {
			updateProgress();
			sendEmptyMessageDelayed(0, 500);
		}
	};

	private final ProgressUpdater progressUpdater = new ProgressUpdater();

	/**
	 * Marks the side list row as queued with -1 and starts its download; any exception, such as an
	 * index outside dataList, is dropped silently.
	 */
	private void retryDownload(int position, String url,
			FileModel mData) {
		try {
			listAdapter.dataList.get(position).setProgress(-1);
			listAdapter.notifyDataSetChanged();
			DownloadService.start(context, position,
					url, mData);
		} catch (Exception e) {
		}
	}

	/**
	 * Shows "等待" on the row if it is on screen, marks its item as queued and starts the download
	 * service.
	 */
	private void startDownload(int position, String url,
			FileModel mData) {
		SongViewHolder viewHolder = getViewHolder(position);
		if (viewHolder != null) {
			viewHolder.setVisibility(R.id.down_img, View.GONE);
			viewHolder.setVisibility(R.id.numbercircleprogress_bar, View.GONE);
			TextView textView = (TextView) viewHolder
					.getView(R.id.down_ok);
			textView.setVisibility(View.VISIBLE);
			textView.setText("等待");
		}
		videoAdapter.getItem(position).setProgress(-1);
		DownloadService.start(context, position, url,
				mData);
	}

	/**
	 * Returns the holder only for a row that is currently laid out; off-screen rows give null,
	 * either through the index check or through the exception that is caught.
	 */
	private SongViewHolder getViewHolder(int position) {
		// 如果当前界面有显示
		try {
			int first = layoutManager.findFirstVisibleItemPosition();
			// RecyclerView children are indexed from the first visible row, so list position 7
			// with row 5 first on screen is child 2.
			int visiblePosition = position - first;
			if (visiblePosition >= 0) {
				View view = videoRecyclerView.getChildAt(visiblePosition);
				if (videoRecyclerView.getChildViewHolder(view) != null) {
					return (SongViewHolder) videoRecyclerView
							.getChildViewHolder(view);
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Percentages from the proxy for the streaming item: they set the cached range for seeking,
	 * the loading text and the row's donut, and 100 triggers the completion bookkeeping.
	 */
	@Override
	public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
		seekBar.setSecondaryProgress(percentsAvailable);
		SongViewHolder viewHolder = getViewHolder(position);
		if (percentsAvailable <= 100) {
			loadRateText.setText(percentsAvailable + "%");
			if (viewHolder != null) {
				viewHolder.setVisibility(R.id.down_img, View.GONE);
				viewHolder.setVisibility(R.id.down_ok, View.GONE);
				DonutProgress numbercircleProgressBar = (DonutProgress) viewHolder
						.getView(R.id.numbercircleprogress_bar);
				numbercircleProgressBar.setVisibility(View.VISIBLE);
				numbercircleProgressBar.setProgress(percentsAvailable);
				if (percentsAvailable == 100) {
					numbercircleProgressBar.setVisibility(View.GONE);
					TextView textView = (TextView) viewHolder
							.getView(R.id.down_ok);
					textView.setVisibility(View.VISIBLE);
					textView.setText("已下载");
				}
			}
		}
		// Every report of 100 calls playNext; only the block below is limited to once per item.
		if (percentsAvailable == 100){
			playNext();
		}
		// On the first full report the item is recorded or updated as downloaded, marked as
		// cached, and its error history is cleared, so later playback reads the local file.
		if (percentsAvailable == 100 && !completionHandled) {
			// 缓存完成后重置检查次数
			AppUtils.saveInt(context,0,"ischecknum");
			completionHandled = true;
			FileModel mData = currentModel();
			boolean isExist = AgeDao.exists(context, mData.getUrl());
			if (!isExist) {
				mData.setStates(0);
				mData.setProgress(100);
				mData.setUpdateTime(new Date().getTime() + "");
				AgeDao.insert(context, mData);
				mData.setStatus(6);
				FileModelEvent event = new FileModelEvent();
				event.setFileModel(mData);
				event.setTag("2");
				event.setMsg("ACTION_DOWNLOAD_BROAD_CAST");
				EventBus.getDefault().post(
						event);
			} else {
				AgeDao.updateProgress(context, mData.getUrl(),
						percentsAvailable);
			}
			AppUtils.markCached(mData, context);
		    positions.clear();
		    errorModels.clear();
		    errorCount=0;
		}
		
	}

	/**
	 * Stops playback and removes the cache listener and EventBus registration, so no callbacks
	 * reach this destroyed activity.
	 */
	@Override
	public void onDestroy() {
		handler.removeCallbacks(guideRunnable);
		if (guideView != null) {
			guideView.hide();
			guideView.release();
		}
		if (popupWindow!=null){
			popupWindow.dismiss();
		}
		super.onDestroy();
		videoView.stopPlayback();
		HttpProxyCacheServer proxy = MyApplication.getProxy(this);
		proxy.unregisterCacheListener(this);
		if (EventBus.getDefault().isRegistered(this))
			EventBus.getDefault()
					.unregister(this);
	}

	/**
	 * The position is stored before the superclass pause so onResume can seek back to it; the
	 * pending retry, the progress check and the progress loop are stopped.
	 */
	@Override
	public void onPause() {
		System.out.println("==========onPause==");
		savedPosition = videoView.getCurrentPosition();
		if (guideView != null) {
			guideView.hide();
		}
		handler.removeCallbacks(progressCheckRunnable);
		handler.removeCallbacks(playNextRunnable);
		super.onPause();
		progressUpdater.stop();
	}

	/**
	 * Restarts playback only if the user had not paused it, and restarts the progress loop in
	 * either case; the guide follows shouldShowAds.
	 */
	@Override
	public void onResume() {
		if (playing) {
			videoView.seekTo(savedPosition);
			videoView.start();
			removeHide();
			scheduleHide();
		}
		super.onResume();
		progressUpdater.start();
		if (shouldShowAds()) {
			if (guideView != null)
				guideView.redisplay();
		} else {
			if (guideView != null)
				guideView.hide();
		}
	}

	/**
	 * The gesture detector gets the first look and the default handling runs only when it did not
	 * consume the event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = gestureDetector.onTouchEvent(ev);
		if (!result) {
			result = super.onTouchEvent(ev);
		}
		return result;
	}

	/**
	 * Receives download events on the main thread, including those this activity posts itself.
	 * Only tag "2" counts, and a null or empty message or a missing FileModel is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void showDownProgress(final FileModelEvent event) {
		if (Integer.parseInt(event.getTag()) != 2)
			return;
		final String msg = event.getMsg();
		// 添加防护
		if (msg != null && !TextUtils.isEmpty(msg)) {
			if (event.getFileModel() == null)
				return;
			final FileModel fileModel = event.getFileModel();
			// Every row with the same URL goes back to "not downloaded": progress 0 and the
			// download icon shown again.
			if (msg.equals("DELETE_SONG")) {
				// 将歌单设置为待下载
				final int nums = fileModels.size();
				for (int m = 0; m < nums; m++) {
					if (fileModel.getUrl().equals(fileModels.get(m).getUrl())) {
						videoAdapter.getItem(m)
								.setProgress(0);
						SongViewHolder viewHolder = getViewHolder(m);
						if (viewHolder != null) {
							viewHolder.setVisibility(R.id.down_img, View.VISIBLE);
							viewHolder.setVisibility(R.id.numbercircleprogress_bar,
									View.GONE);
							viewHolder.setVisibility(R.id.down_ok, View.GONE);
						}
					}
				}
			} else if (msg.equals("ACTION_ALERT_SHOW")) {
				final String url = fileModel.getUrl();
				// While the prompt is showing, further such events do not stack another one.
				if (alertDialog == null || !alertDialog.isShowing()) {
					// The dialog is shown before its content view is set, since the layout is
					// placed into the dialog's window.
					alertDialog = new AlertDialog.Builder(this.context,
							R.style.dialogTheme).create();
					alertDialog.show();
					alertDialog.setCanceledOnTouchOutside(false);
					alertDialog.getWindow().setContentView(R.layout.box_pop);
					TextView txt_2 = (TextView) alertDialog.getWindow()
							.findViewById(R.id.txt_2);
					txt_2.setText("是否开启2G/3G/4G网络下载");

					alertDialog.getWindow().findViewById(R.id.btn_ok_iv)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Enables mobile-network downloads, then starts a download for
									// every list row whose URL matches the event's item.
									AppUtils.setDownOn(context);
									try {
										final int nums = fileModels.size();
										FileModel fileModel2;
										for (int m = 0; m < nums; m++) {
											fileModel2 = fileModels.get(m);
											if (fileModel2.getUrl().equals(
													url)) {
												DownloadService.start(
														context, m,
														fileModel2.getUrl(),
														fileModel2);
											}
										}
									} catch (Exception e) {

									}
									alertDialog.dismiss();
								}
							});
					alertDialog.getWindow().findViewById(R.id.btn_no_iv)
							.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									alertDialog.dismiss();
								}
							});

				}
			} else if (msg.equals("ACTION_DOWNLOAD_BROAD_CAST")) {
				// Each row with a matching URL copies the new status; on-screen rows are redrawn
				// and rows out of view are updated only in data.
				final int nums = fileModels.size();
				for (int m = 0; m < nums; m++) {
					try {
						FileModel fileModel2 = fileModels.get(m);
						SongViewHolder viewHolder = getViewHolder(m);
						if (fileModel.getUrl().equals(fileModel2.getUrl())) {
							// Status 1 shows "等待", 3 shows the donut with the percentage, 5 shows
							// "错误", 6 shows "已下载"; 4 only updates the status field.
							int status = fileModel.getStatus();
							switch (status) {
							case 1:
								fileModel2.setStatus(1);
								if (viewHolder != null) {
									viewHolder.setVisibility(R.id.down_img, View.GONE);
									viewHolder.setVisibility(R.id.numbercircleprogress_bar,
											View.GONE);
									TextView textView = (TextView) viewHolder
											.getView(R.id.down_ok);
									textView.setVisibility(View.VISIBLE);
									textView.setText("等待");
								}
								break;
							case 3:
								fileModel2.setStatus(3);
								LogUtil.debug("=========="
										+ fileModel.getProgress());
								fileModel2.setProgress(fileModel.getProgress());
								fileModel2.setDownloadPerSize(fileModel
										.getDownloadPerSize());
								if (viewHolder != null) {
									viewHolder.setVisibility(R.id.down_img, View.GONE);
									viewHolder.setVisibility(R.id.down_ok, View.GONE);
									DonutProgress numbercircleProgressBar = (DonutProgress) viewHolder
											.getView(R.id.numbercircleprogress_bar);
									numbercircleProgressBar
											.setVisibility(View.VISIBLE);
									numbercircleProgressBar
											.setProgress(fileModel2
													.getProgress());
								}
								break;
							case 5:
								fileModel2.setStatus(5);
								fileModel2.setDownloadPerSize("");
								if (viewHolder != null) {
									viewHolder.setVisibility(R.id.down_img, View.GONE);
									viewHolder.setVisibility(R.id.numbercircleprogress_bar,
											View.GONE);
									TextView textView = (TextView) viewHolder
											.getView(R.id.down_ok);
									textView.setVisibility(View.VISIBLE);
									textView.setText("错误");
								}
								break;
							case 6:
								fileModel2.setStatus(6);
								fileModel2.setProgress(fileModel.getProgress());
								fileModel2.setDownloadPerSize(fileModel
										.getDownloadPerSize());
								if (viewHolder != null) {
									viewHolder.setVisibility(R.id.down_img, View.GONE);
									viewHolder.setVisibility(R.id.numbercircleprogress_bar,
											View.GONE);
									TextView textView = (TextView) viewHolder
											.getView(R.id.down_ok);
									textView.setVisibility(View.VISIBLE);
									textView.setText("已下载");
								}
								break;
							case 4:
								fileModel2.setStatus(4);
								break;
							default:
								break;
							}

						}
					} catch (Exception e) {
					}

				}
			}
		}

	}

	// 是否显示引导（非会员时显示）
	boolean shouldShowAds() {
		// Ads and the guide show unless the user is logged in with a stored vip time not yet
		// passed.
		boolean isShow = true;
		int isLogin = AppUtils.getInt(context, "isLogin");
		if (isLogin != 0) {
			UserEntity userMoel = AppUtils.getUser(context);
			long vip_time = 0;
			if (userMoel != null && userMoel.getVip_time() != null
					&& userMoel.getVip_time().length() > 0) {
				// vip_time is compared with the current time in seconds; e.g. a stored 1000
				// against a current 900 hides ads, and against 1100 shows them.
				vip_time = Long.parseLong(userMoel.getVip_time());
				long currentTime = (new Date()).getTime() / 1000;
				if (vip_time >= currentTime) {
					isShow = false;
				}
			}
		}
		return isShow;
	}

}
