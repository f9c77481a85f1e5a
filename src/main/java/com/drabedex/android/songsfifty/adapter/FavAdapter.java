/*
 * Shows a list of SongEntity rows in cells built in code: a thumbnail loaded through Universal
 * Image Loader, a title and a button. The button image, and what a tap on it does, depend on
 * whether the package named by the entity's getPic_b value is installed: installed apps are
 * launched, others have their getPlayurl address opened with ACTION_VIEW. Each cell carries a
 * GirdCellWrapper as its tag so reused cells skip the lookup of their child views. songList is the
 * backing list, and setSongList only swaps the reference without refreshing any view.
 */
package com.drabedex.android.songsfifty.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.util.Tools;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class FavAdapter extends BaseAdapter {
	Context mContext;
	LayoutInflater inflater = null;
	List<SongEntity> songList;
	/**
	 * Overwritten on every getView call and read only within that call; the click handlers look
	 * entities up by position instead.
	 */
	SongEntity songEntity;
	int type;
	DisplayImageOptions options;

	public FavAdapter(Context c, List<SongEntity> songList) {
		this.songList = songList;
		mContext = c;
		inflater = LayoutInflater.from(mContext);
		// While a thumbnail loads, when the URI is empty and when loading fails, the same loading
		// drawable is shown; images are cached in memory and on disk and drawn with a corner
		// radius of 10.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.item_loading)
				.showImageForEmptyUri(R.drawable.item_loading)
				.showImageOnFail(R.drawable.item_loading).cacheInMemory()
				.cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(10)).build();
	}

	/**
	 * songList must be non-null; its size is read directly.
	 */
	public int getCount() {
		return songList.size();
	}

	public Object getItem(int position) {
		return songList.get(position);
	}

	/**
	 * IDs are positions, so they change when items are inserted or removed.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View cell = convertView;
		GirdCellWrapper cellWrapper;
		songEntity = songList.get(position);
		// 没有可复用的视图时新建单元格
		if (cell == null) {
			// A SingleCell receives the entity but does not keep it; the content below is set on
			// every call, for new and reused cells alike.
			cell = new SingleCell(mContext, songList.get(position));
			cellWrapper = new GirdCellWrapper(cell);
			cell.setTag(cellWrapper);
		} else {
			// 如果缓存中有所需数据
			cellWrapper = (GirdCellWrapper) cell.getTag();
		}
		ImageView downIcon = cellWrapper.getDownIcon();
		ImageView iv = cellWrapper.getIv();
		TextView tv_title_txt = cellWrapper.getTv_title_txt();
		// 根据图片的网络链接，显示图片,使用universalimageloader框架
		ImageLoader.getInstance().displayImage(songEntity.getPic_s(), iv, options);

		// 主标题
		tv_title_txt.setText("" + songEntity.getTitle());
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		//判断设备是否安装应用
		boolean isInstalled=Tools.isAppInstalled(mContext,songEntity.getPic_b());
		// The check runs on each bind, so the button image shows install state at bind time;
		// downloadOrOpen checks again on tap, so the action follows the current state even if the
		// image is out of date.
		if (isInstalled) {
			downIcon.setBackgroundDrawable(Tools.getDrawableFromAssets("SubCatePage/RunBt_Normal.png",false));
		} else {
			downIcon.setBackgroundDrawable(Tools.getDrawableFromAssets("SubCatePage/InstallBt_Normal.png",false));
		}
		// 设置点下载图标
		downIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// position is captured as final, so each listener acts on the row it was bound
				// for.
				downloadOrOpen(position);
			}
		});

		return cell;
	}
	/**
	 * Launches the package named by getPic_b when installed, otherwise opens getPlayurl so another
	 * app can fetch it.
	 */
	public void downloadOrOpen(int position) {
		String packageName = songList.get(position).getPic_b();
		String downUrl = songList.get(position).getPlayurl();
		boolean installed = Tools.isAppInstalled(mContext,
				packageName);
		if (installed) {
			openApp(packageName);
		} else {
			downloadApp(downUrl);
		}

	}

	/**
	 * Each getter copies its view from the cell on the first call and returns the cached reference
	 * after that.
	 */
	class GirdCellWrapper {
		ImageView iv, downIcon;
		TextView tv_title_txt;
		private SingleCell cell;

		public GirdCellWrapper(View view) {
			// The cast holds because getView only ever wraps a SingleCell.
			this.cell = (SingleCell) view;
		}

		public ImageView getDownIcon() {
			if (downIcon == null) {
				downIcon = cell.downIcon;
			}
			return downIcon;
		}

		public ImageView getIv() {
			if (iv == null) {
				iv = cell.iv;
			}
			return iv;
		}

		public TextView getTv_title_txt() {
			if (tv_title_txt == null) {
				tv_title_txt = cell.tv_title_txt;
			}
			return tv_title_txt;
		}
	}

	class SingleCell extends RelativeLayout {
		ImageView iv, downIcon;
		TextView tv_title_txt;
		private LayoutParams params;

		/**
		 * Lays out a thumbnail on the left, the title to its right and the button below the title;
		 * every size and margin comes from Tools.cWH with a pair of values.
		 */
		public SingleCell(Context context, SongEntity sEntity) {
			super(context);
			iv = new ImageView(context);
			params = new RelativeLayout.LayoutParams(Tools.cWH(80, 134),
					Tools.cWH(80, 134));
			params.setMargins(Tools.cWH(10, 25), Tools.cWH(22, 33), 0, 0);
			iv.setLayoutParams(params);
			addView(iv);
			tv_title_txt = new TextView(context);
			params = new RelativeLayout.LayoutParams(Tools.cWH(100, 174),
					Tools.cWH(40, 80));
			params.setMargins(Tools.cWH(100, 180), Tools.cWH(22, 33), 0, 0);
			tv_title_txt.setLayoutParams(params);
			tv_title_txt.setTextColor(Color.rgb(250, 247, 232));
			tv_title_txt.setTextSize(TypedValue.COMPLEX_UNIT_PX, Tools.cWH(16, 26));
			tv_title_txt.setGravity(Gravity.LEFT);
			addView(tv_title_txt);

			downIcon = new ImageView(mContext);
			params = new RelativeLayout.LayoutParams(Tools.cWH(90, 144),
					Tools.cWH(30, 50));
			params.setMargins(Tools.cWH(100,180), Tools.cWH(70, 120), 0, 0);
			downIcon.setLayoutParams(params);
			addView(downIcon);
		}

	}

	/**
	 * startActivity throws ActivityNotFoundException if no installed app can handle ACTION_VIEW
	 * for this URI.
	 */
	protected void downloadApp(String downpath) {
		Uri uri = Uri.parse(downpath);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		mContext.startActivity(intent);
	}

	protected void openApp(String packageName) {
		PackageManager packageManager = mContext.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		// An app with no launcher activity gives no intent.
		if (intent != null)
			mContext.startActivity(intent);
	}

	public List<SongEntity> getSongList() {
		return songList;
	}

	/**
	 * Views are not refreshed here; notifyDataSetChanged must be called afterwards to show the new
	 * list.
	 */
	public void setSongList(List<SongEntity> songList) {
		this.songList = songList;
	}

}
