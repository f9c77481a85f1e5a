/*
 * One page of a paged music category menu, showing up to three category entries, each as a cover
 * image with a title and a selection indicator. The entries and page numbers arrive in the
 * arguments bundle. onActivityCreated looks up the views, fills them from that data and then
 * attaches click handlers. A click records the chosen category and sends a broadcast naming it,
 * its slot code and this page's number. hideSelectIcons and showSelectedIndicator let other code
 * change which indicator shows after creation.
 */
package com.drabedex.android.songsfifty.music.playmusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.domain.MusicSongListEntity;
import com.drabedex.android.songsfifty.response.MusicSongMenu;

import java.util.ArrayList;
import java.util.List;

public class SongPageFragment extends Fragment {
	
    /**
     * The three cover slots; entries 0, 1 and 2 of songMenus fill the first, second and third
     * slot.
     */
    private ImageView firstImage,secondImage,thirdImage;
    /**
     * Indicators drawn over each slot; each branch in this class makes at most one of them
     * visible.
     */
    private ImageView firstSelect,thirdSelect,secondSelect;
    private TextView firstTitle,secondTitle,thirdTitle;
    /**
     * Starts empty and is replaced in bindData only by a non-empty list, so click handlers can
     * index it without a null check.
     */
    List<MusicSongMenu> songMenus = new ArrayList<MusicSongMenu>();
	/**
	 * This page's own number, read from the "benpage" argument and sent back as music_currentpage
	 * on every click.
	 */
	int fragmentPage = 1;
	int currentPage = 1;
	/**
	 * Slot code shared by bindData and the click handlers: 0 means third slot, 1 first, 2 second.
	 */
	int imageviewPosition = 2;
	/**
	 * Hold the last clicked entry's id and name; second and third slot clicks on a short list
	 * resend whatever these already hold.
	 */
	String catId = "";
	String catName = "";
	View rootView;
	/**
	 * Context for image loading and broadcasts, set in onCreateView and again in
	 * onActivityCreated.
	 */
	Context activity;

//根据id找到控件
	private void findViews(){
		// Needs rootView from onCreateView, and must run before bindData and bindClickListeners
		// because both use these fields.
		firstImage = (ImageView) rootView.findViewById(R.id.imageview_music_1);
		secondImage = (ImageView) rootView.findViewById(R.id.imageview_music_2);
		thirdImage = (ImageView) rootView.findViewById(R.id.imageview_music_3);
		firstSelect = (ImageView) rootView.findViewById(R.id.imageview_music_1_select);
		secondSelect = (ImageView) rootView.findViewById(R.id.imageview_music_2_select);
		thirdSelect = (ImageView) rootView.findViewById(R.id.imageview_music_3_select);
		
		firstTitle = (TextView) rootView.findViewById(R.id.textview_music_1);
		secondTitle = (TextView) rootView.findViewById(R.id.textview_music_2);
		thirdTitle = (TextView) rootView.findViewById(R.id.textview_music_3);
	}
	
	
//	绑定数据
	private void bindData() {
		// Reads the bundle given at creation; with no non-empty list in it, songMenus stays empty
		// and none of the size branches below match.
		Bundle bundle = getArguments();
		MusicSongListEntity musicSongListEntity = (MusicSongListEntity) bundle.getSerializable("musicSongListEntity");
		if(musicSongListEntity!=null&&musicSongListEntity.getFilelist().size()>0){
			songMenus = musicSongListEntity.getFilelist();
		}
		// Bundle.getInt returns 0 for a missing key, so with none of these keys both pages read 0,
		// position reads 0, and the third indicator is shown.
		fragmentPage = bundle.getInt("benpage");
		currentPage = bundle.getInt("currentpage");
		imageviewPosition = bundle.getInt("imageview_position");
		
		// Only the page holding the current selection touches the indicators; other pages keep
		// what the layout declares. Example: code 2, sent by a second-slot click, falls to the
		// last branch and shows secondSelect.
		if(fragmentPage==currentPage){
			if(imageviewPosition==0){
				firstSelect.setVisibility(View.GONE);
				secondSelect.setVisibility(View.GONE);
				thirdSelect.setVisibility(View.VISIBLE);
			}else if(imageviewPosition==1){
				firstSelect.setVisibility(View.VISIBLE);
				secondSelect.setVisibility(View.GONE);
				thirdSelect.setVisibility(View.GONE);
			}else{
				firstSelect.setVisibility(View.GONE);
				secondSelect.setVisibility(View.VISIBLE);
				thirdSelect.setVisibility(View.GONE);
			}
		}
		// Visible slots follow list size: 3 fills all, 2 hides the third image, 1 hides the second
		// and third; a size of 0 or above 3 leaves every image as the layout has it.
		if (songMenus.size()==3) {
			// Only the first entry is checked for a missing picture; a null catpic shows a bundled
			// drawable and a fixed local-song label instead of the entry's name.
			if (songMenus.get(0).getCatpic()!= null) {
				ImageLoader.loadImage(activity, firstImage,songMenus.get(0).getCatpic(), R.drawable.wait_error, R.drawable.wait_error);
				firstTitle.setText(songMenus.get(0).getCatname());
			}else{
				firstImage.setImageResource(R.drawable.music_local_song);
				firstTitle.setText("本地儿歌");
			}
					// Later entries always load from their catpic, passing wait_error for both
					// drawable arguments of ImageLoader.loadImage.
					ImageLoader.loadImage(activity, secondImage,songMenus.get(1).getCatpic(), R.drawable.wait_error, R.drawable.wait_error);
					ImageLoader.loadImage(activity, thirdImage,songMenus.get(2).getCatpic(), R.drawable.wait_error, R.drawable.wait_error);
				secondTitle.setText(songMenus.get(1).getCatname());
				thirdTitle.setText(songMenus.get(2).getCatname());
		}else if (songMenus.size()==2) {
			if (songMenus.get(0).getCatpic()!= null) {
				ImageLoader.loadImage(activity, firstImage,songMenus.get(0).getCatpic(), R.drawable.wait_error, R.drawable.wait_error);
				firstTitle.setText(songMenus.get(0).getCatname());
			}else{
	        	firstImage.setImageResource(R.drawable.music_local_song);
	        	firstTitle.setText("本地儿歌");
			}
	        	ImageLoader.loadImage(activity, secondImage,songMenus.get(1).getCatpic(), R.drawable.wait_error, R.drawable.wait_error);
	        	secondTitle.setText(songMenus.get(1).getCatname());
	        	thirdImage.setVisibility(View.GONE);
		}else if (songMenus.size()==1) {
			if (songMenus.get(0).getCatpic()!= null) {
				ImageLoader.loadImage(activity, firstImage,songMenus.get(0).getCatpic(), R.drawable.wait_error, R.drawable.wait_error);
				firstTitle.setText(songMenus.get(0).getCatname());
			}else{
	        	firstImage.setImageResource(R.drawable.music_local_song);
	        	firstTitle.setText("本地儿歌");
			}
			secondImage.setVisibility(View.GONE);
        	thirdImage.setVisibility(View.GONE);
		}
	}
	
//	绑定点击监听器
	private void bindClickListeners() {
		// Slot one sends code 1; index 0 exists whenever the list is non-empty, so the emptiness
		// check is the only guard needed.
		firstImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A page without entries has no category to open.
				if (songMenus.isEmpty()) {
					return;
				}
				catId = songMenus.get(0).getCatid();
				catName = songMenus.get(0).getCatname();
				imageviewPosition = 1;
				// The broadcast carries the category id and name, the slot code and this page's
				// number; setPackage limits delivery to the named package.
				Intent intent = new Intent("action.songcatid");
				intent.setPackage("com.drabedex.android.songsfifty");
				intent.setAction("action.songcatid");
				intent.putExtra("catid", catId);
				intent.putExtra("catid_song_name", catName);
				intent.putExtra("imageview_position", imageviewPosition);
				intent.putExtra("music_currentpage", fragmentPage);
				activity.sendBroadcast(intent);
			}
		});
		secondImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// With fewer than two entries catId and catName are not updated, so the broadcast
				// repeats the previous click's values on this page.
				if(songMenus.size()>1){
					catId = songMenus.get(1).getCatid();
					catName = songMenus.get(1).getCatname();
				}
				imageviewPosition = 2;
				Intent intent = new Intent("action.songcatid");
				intent.setPackage("com.drabedex.android.songsfifty");
				intent.setAction("action.songcatid");
				intent.putExtra("catid", catId);
				intent.putExtra("catid_song_name", catName);
				intent.putExtra("imageview_position", imageviewPosition);
				intent.putExtra("music_currentpage", fragmentPage);
				activity.sendBroadcast(intent);
			}
		});
		thirdImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(songMenus.size()>2){
					catId = songMenus.get(2).getCatid();
					catName = songMenus.get(2).getCatname();
				}
				// Slot three sends code 0, which bindData and showSelectedIndicator both map back
				// to the third indicator.
				imageviewPosition = 0;
				// Built without an action, which is set two lines below, so it ends up the same as
				// the intents of the other two handlers.
				Intent intent = new Intent();
				intent.setPackage("com.drabedex.android.songsfifty");
				intent.setAction("action.songcatid");
				intent.putExtra("catid", catId);
				intent.putExtra("catid_song_name", catName);
				intent.putExtra("imageview_position", imageviewPosition);
				intent.putExtra("music_currentpage", fragmentPage);
				activity.sendBroadcast(intent);
			}
		});
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// The view is inflated without a parent and returned; the view lookups wait for
		// onActivityCreated.
		activity = getActivity();
		rootView = inflater.inflate(R.layout.fragment_page_song, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: views are found first, because bindData toggles indicators and
		// bindClickListeners attaches handlers to the images.
		activity = getActivity();
		findViews();
		bindData();
		bindClickListeners();
	}
	/**
	 * 隐藏所有选中指示图标
	 */
	public void hideSelectIcons() {
		// May be called before findViews has run, so the indicators are looked up lazily; with no
		// rootView and no earlier lookup, every null check skips and nothing changes.
		if (rootView != null) {
			if (firstSelect == null) {
				firstSelect = (ImageView) rootView.findViewById(R.id.imageview_music_1_select);
			}
			if (secondSelect == null) {
				secondSelect = (ImageView) rootView.findViewById(R.id.imageview_music_2_select);
			}
			if (thirdSelect == null) {
				thirdSelect = (ImageView) rootView.findViewById(R.id.imageview_music_3_select);
			}
		}
		if (firstSelect != null) {
			firstSelect.setVisibility(View.GONE);
		}
		if (secondSelect != null) {
			secondSelect.setVisibility(View.GONE);
		}
		if (thirdSelect != null) {
			thirdSelect.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 根据位置显示对应选中状态
	 * @param imageViewPosition 1第一个,2第二个,其他第三个
	 */
	public void showSelectedIndicator(int imageViewPosition) {
		// 确保内部视图引用可用
		if (rootView != null) {
			if (firstSelect == null) {
				firstSelect = (ImageView) rootView.findViewById(R.id.imageview_music_1_select);
			}
			if (secondSelect == null) {
				secondSelect = (ImageView) rootView.findViewById(R.id.imageview_music_2_select);
			}
			if (thirdSelect == null) {
				thirdSelect = (ImageView) rootView.findViewById(R.id.imageview_music_3_select);
			}
			// 根据位置显示对应选中状态
			if (imageViewPosition == 1) {
				if (firstSelect != null) { firstSelect.setVisibility(View.VISIBLE); }
				if (secondSelect != null) { secondSelect.setVisibility(View.GONE); }
				if (thirdSelect != null) { thirdSelect.setVisibility(View.GONE); }
			} else if (imageViewPosition == 2) {
				if (firstSelect != null) { firstSelect.setVisibility(View.GONE); }
				if (secondSelect != null) { secondSelect.setVisibility(View.VISIBLE); }
				if (thirdSelect != null) { thirdSelect.setVisibility(View.GONE); }
			} else {
				// 默认第三个
				if (firstSelect != null) { firstSelect.setVisibility(View.GONE); }
				if (secondSelect != null) { secondSelect.setVisibility(View.GONE); }
				if (thirdSelect != null) { thirdSelect.setVisibility(View.VISIBLE); }
			}
		}
	}
}
