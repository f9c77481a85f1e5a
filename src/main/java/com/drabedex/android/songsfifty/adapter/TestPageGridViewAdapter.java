/*
 * Shows one page of at most SIZE entities, each drawn by a MyGridViewItem that is built for that
 * entity and put in favourite mode or not according to isFav. A cell is tagged with its entity,
 * and a recycled view is reused only for that same entity. When an item reports deletion, the
 * entity is removed from this page's own copy of the list and the grid is refreshed.
 */
package com.drabedex.android.songsfifty.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.drabedex.android.songsfifty.control.MyGridViewItem;
import com.drabedex.android.songsfifty.domain.SongEntity;
import com.drabedex.android.songsfifty.net.AsyncImageLoader;

import java.util.ArrayList;
import java.util.List;

public class TestPageGridViewAdapter extends BaseAdapter {
	private Context mContext;

	List<SongEntity> list = new ArrayList<SongEntity>();
	private AsyncImageLoader asyncImageLoader;
	public final int SIZE = 4;
	/**
	 * Holds only the item built most recently; each cell keeps its own listener.
	 */
	MyGridViewItem myViewItem;
	private boolean isFav = false;
	private Activity activity;

	public TestPageGridViewAdapter(Context context, List<SongEntity> list,
			int page, GridView gridView, boolean fav, Activity activity) {
		mContext = context;
		isFav = fav;
		this.activity = activity;
		asyncImageLoader = new AsyncImageLoader();
		// Same slicing as PageGridViewAdapter: page 1 copies indices 4 to 7, or fewer at the end
		// of the list.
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

	/**
	 * Only cells built after this call see the new mode; cells already tagged with their entity
	 * are reused as they are.
	 */
	public void setFav(boolean fav) {
		this.isFav = fav;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = convertView;
		SongEntity myEntity = list.get(position);
		// A recycled convertView is reused only when it already shows the entity at position.
		if (view == null || view.getTag() != myEntity) {
			System.out.println("-----------------------------"
					+ myEntity.getTitle());
			if (isFav) {
				myViewItem = new MyGridViewItem(mContext, myEntity,
						asyncImageLoader, true, activity);
				myViewItem.setFave(isFav);
			} else {
				myViewItem = new MyGridViewItem(mContext, myEntity,
						asyncImageLoader, false, activity);
			}
			view = myViewItem;
			// The tag test above compares by reference, so a different object with equal fields
			// still gets a new cell.
			view.setTag(myEntity);
			myViewItem.setDelItemListener(new MyGridViewItem.DelItemListeners() {

				// A false flag changes nothing; removal affects this adapter's copy, not the list
				// given to the constructor.
				public void delItem(SongEntity entity, boolean flag) {
					if (flag) {
						list.remove(entity);
						notifyDataSetChanged();
					}

				}
			});
		}
		return view;
	}
}
