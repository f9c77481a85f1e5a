/*
 * Serves a RecyclerView and a ListView from one list. getItemViewType picks the row kind,
 * onCreateViewHolder makes or wraps the view, and onBindViewHolder fills it; getView runs through
 * those same three. Headers take the first positions, so the list index is the position minus the
 * header count. An observer registered on the adapter itself forwards every RecyclerView
 * notification to the observers a ListView registers. Song rows, including each song inside a page
 * row, show their download state through showDownloadState.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.drabedex.android.songsfifty.R;
import com.drabedex.android.songsfifty.SongSingleListActivity;
import com.drabedex.android.songsfifty.common.AppUtils;
import com.drabedex.android.songsfifty.common.ImageLoader;
import com.drabedex.android.songsfifty.domain.AgeEntity;
import com.drabedex.android.songsfifty.domain.FileModel;
import com.drabedex.android.songsfifty.domain.HomeDataEntity;
import com.drabedex.android.songsfifty.down.DownloadService;
import com.drabedex.android.songsfifty.view.DonutProgress;

import java.util.ArrayList;
import java.util.List;

/**
 * The song lists' adapter. Its rows are FileModel songs, or the home list's HomeDataEntity rows
 * (a page of songs, or a pair of age categories), below the header views added with
 * addHeaderView. A song tap plays its list from that song, the song's download button downloads
 * it, an age tap opens that category. It also serves a ListView, with the same rows.
 */
public class FileModelAdapter extends RecyclerView.Adapter<SongViewHolder> implements ListAdapter {

    /**
     * Row kinds: a single song, a page of songs in one row, and a pair of age categories.
     */
    static final int TYPE_SONG = 0;
    static final int TYPE_PAGE = 1;
    static final int TYPE_AGES = 2;
    /** Header i has view type TYPE_HEADER + i. */
    static final int TYPE_HEADER = 3;

    private final Context context;
    /** The caller's list (FileModel or HomeDataEntity rows), kept by reference. */
    public final List<?> fileModels;
    private final List<View> headerViews = new ArrayList<View>();
    /**
     * Holds the observers a ListView registers through registerDataSetObserver.
     */
    private final DataSetObservable listObservers = new DataSetObservable();

    public FileModelAdapter(Context context, List<?> fileModels) {
        this.context = context;
        // The list is kept by reference: changes to it show only after a notify call.
        this.fileModels = fileModels;
        // A ListView listens through DataSetObserver: every change told to the RecyclerView side
        // is passed on to it.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                listObservers.notifyChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                listObservers.notifyChanged();
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                listObservers.notifyChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                listObservers.notifyChanged();
            }

            @Override
            public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                listObservers.notifyChanged();
            }
        });
    }

    /**
     * Inflates the layout as the next header, above all rows, and returns its view.
     */
    public View addHeaderView(int layoutId) {
        // A throwaway FrameLayout parent lets the layout's own size parameters apply without
        // attaching the view here.
        View view = LayoutInflater.from(context).inflate(layoutId, new FrameLayout(context), false);
        headerViews.add(view);
        // The change also reaches ListView observers through the forwarding observer set up in the
        // constructor.
        notifyDataSetChanged();
        return view;
    }

    @Override
    public int getItemCount() {
        // Two headers and 10 rows give 12 positions, and position 2 is list index 0.
        return headerViews.size() + fileModels.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerViews.size()) {
            // Each header gets its own type, so the holder made for that type wraps exactly that
            // header view; with 2 headers the types are 3 and 4.
            return TYPE_HEADER + position;
        }
        Object item = fileModels.get(position - headerViews.size());
        if (item instanceof HomeDataEntity) {
            // A HomeDataEntity with a song list is a page, and one whose list is null is treated
            // as an age pair.
            return ((HomeDataEntity) item).getList() != null ? TYPE_PAGE : TYPE_AGES;
        }
        return TYPE_SONG;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType >= TYPE_HEADER) {
            // The header view itself is wrapped, not inflated again, so each header exists once.
            return new SongViewHolder(headerViews.get(viewType - TYPE_HEADER));
        }
        int layoutId = viewType == TYPE_PAGE ? R.layout.item_home_page
                : viewType == TYPE_AGES ? R.layout.item_home_age : R.layout.item_list_show;
        return new SongViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(SongViewHolder holder, int position) {
        int index = position - headerViews.size();
        // Header rows are filled by whoever added them; nothing is bound here.
        if (index < 0) {
            return;
        }
        Object item = fileModels.get(index);
        if (item instanceof HomeDataEntity) {
            HomeDataEntity entity = (HomeDataEntity) item;
            if (entity.getList() != null) {
                bindPage((ViewGroup) holder.itemView, entity.getList());
            } else {
                bindAge(holder, R.id.news_pic, R.id.news_title, entity.getLeftAge());
                bindAge(holder, R.id.news_pic1, R.id.news_title1, entity.getRightAge());
            }
        } else {
            // Any row that is not a HomeDataEntity is treated as a FileModel, and the unchecked
            // cast holds only while the list carries FileModel objects at those indexes.
            bindSong(holder, (List<FileModel>) fileModels, index);
        }
    }

    /**
     * One song row for each song of the page, reusing the rows already there.
     */
    private void bindPage(ViewGroup page, List<FileModel> songs) {
        // Extra children are removed from the end and missing ones appended, so a page that had 4
        // songs and now has 3 drops its last row and rebinds the other three.
        while (page.getChildCount() > songs.size()) {
            page.removeViewAt(page.getChildCount() - 1);
        }
        while (page.getChildCount() < songs.size()) {
            View row = LayoutInflater.from(context).inflate(R.layout.item_list_show, page, false);
            // The holder rides on the row's tag, so later binds reuse it.
            row.setTag(new SongViewHolder(row));
            page.addView(row);
        }
        for (int i = 0; i < songs.size(); i++) {
            bindSong((SongViewHolder) page.getChildAt(i).getTag(), songs, i);
        }
    }

    private void bindAge(SongViewHolder holder, int picId, int titleId, final AgeEntity age) {
        ImageView pic = (ImageView) holder.getView(picId);
        TextView title = (TextView) holder.getView(titleId);
        if (age == null) {
            // INVISIBLE keeps the empty half's space so the other category stays in place.
            // Clearing the listener stops a recycled row from opening an old category.
            pic.setVisibility(View.INVISIBLE);
            title.setText("");
            pic.setOnClickListener(null);
            return;
        }
        pic.setVisibility(View.VISIBLE);
        title.setText(age.getCatname());
        ImageLoader.loadImage(context, pic, age.getCatpic(), R.drawable.item_loading1, R.drawable.item_loading1);
        pic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, SongSingleListActivity.class);
                intent.putExtra("title", age.getCatname());
                intent.putExtra("img", age.getCatpic());
                intent.putExtra("catid", age.getCatid());
                context.startActivity(intent);
            }
        });
    }

    private void bindSong(final SongViewHolder holder, final List<FileModel> songs, final int index) {
        final FileModel model = songs.get(index);
        ((TextView) holder.getView(R.id.item_title)).setText(model.getName());
        showDownloadState(holder, model);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plays the list this row came from, starting at its index; for a row inside a
                // page, that is the page's own list and the index within it.
                AppUtils.playFileList(songs, context, index);
            }
        });
        holder.getView(R.id.down_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Queued (-1) shows "等待" until the service reports the download.
                model.setProgress(-1);
                showDownloadState(holder, model);
                // The index passed is the song's position in its own list, not the adapter
                // position.
                DownloadService.start(context, index, model.getUrl(), model);
            }
        });
    }

    /**
     * Shows a song's download state in its row: "已下载" when done, "错误" after a failure, the
     * ring while downloading, "等待" while queued (progress -1 or status 1), else the download
     * button.
     */
    static void showDownloadState(SongViewHolder holder, FileModel model) {
        TextView stateText = (TextView) holder.getView(R.id.down_ok);
        DonutProgress donut = (DonutProgress) holder.getView(R.id.numbercircleprogress_bar);
        int status = model.getStatus();
        String text = null;
        // The checks run in order, so completion comes first: progress 100 with status 5 shows
        // "已下载", not "错误".
        if (model.getProgress() >= 100 || status == 6) {
            text = "已下载";
        } else if (status == 5) {
            text = "错误";
        } else if (status == 1 || model.getProgress() == -1) {
            text = "等待";
        }
        // The ring shows only for status 3 with no text. Status 3 at progress 40 shows the ring at
        // 40, while status 0 at 40 shows the download button.
        boolean downloading = text == null && status == 3;
        holder.setVisibility(R.id.down_img, text == null && !downloading ? View.VISIBLE : View.GONE);
        donut.setVisibility(downloading ? View.VISIBLE : View.GONE);
        if (downloading) {
            donut.setProgress(model.getProgress());
        }
        stateText.setVisibility(text != null ? View.VISIBLE : View.GONE);
        // Setting a null text on the hidden view makes a recycled row drop its old label.
        stateText.setText(text);
    }

    // ListView side: the same rows, made and bound through the methods above.

    @Override
    public int getCount() {
        return getItemCount();
    }

    @Override
    public Object getItem(int position) {
        return position < headerViews.size() ? headerViews.get(position)
                : fileModels.get(position - headerViews.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SongViewHolder holder;
        // A recycled view is reused only when its tag holds a holder; views made here get their
        // holder as the tag just below.
        if (convertView != null && convertView.getTag() instanceof SongViewHolder) {
            holder = (SongViewHolder) convertView.getTag();
        } else {
            holder = onCreateViewHolder(parent, getItemViewType(position));
            holder.itemView.setTag(holder);
        }
        onBindViewHolder(holder, position);
        return holder.itemView;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every type below this count. Types run from 0 to TYPE_HEADER + headers -
        // 1, so 2 headers give types up to 4 and a count of 5.
        return TYPE_HEADER + headerViews.size();
    }

    @Override
    public boolean isEmpty() {
        return getCount() == 0;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row, headers included, is enabled for clicks in a ListView.
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        listObservers.registerObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        listObservers.unregisterObserver(observer);
    }
}
