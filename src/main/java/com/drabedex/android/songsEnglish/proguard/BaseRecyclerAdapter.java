/*
 * Subclasses supply bindData and, for several layouts, getItemViewType. This class creates holders
 * from the layout array and wires the row tap, and both listeners can be swapped at any time.
 */
package com.drabedex.android.songsEnglish.proguard;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter over a list: inflates layoutIds[viewType] into a SongViewHolder, reports
 * row taps to its OnItemClickListener and leaves the row's content to bindData. Subclasses that
 * show a download button hand its taps to onDownloadClickListener.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<SongViewHolder> {

    protected Context context;
    protected List<T> items;
    private final int[] layoutIds;
    private OnItemClickListener<T> onItemClickListener;
    protected OnDownloadClickListener<T> onDownloadClickListener;

    public BaseRecyclerAdapter(Context context, List<T> items, int... layoutIds) {
        this.context = context;
        // The list is kept by reference, not copied: a caller that changes it must call a notify
        // method for the view to follow.
        this.items = items;
        this.layoutIds = layoutIds;
    }

    /**
     * Fills the row of the given item.
     */
    protected abstract void bindData(SongViewHolder holder, int position, T item);

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType indexes layoutIds, so every type a subclass returns needs a layout at that
        // index. With the default type 0, the first layout is used.
        View view = LayoutInflater.from(context).inflate(layoutIds[viewType], parent, false);
        return new SongViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final SongViewHolder holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time, not captured at bind time, so a row shifted by
                // later inserts or removals reports where it is now. NO_POSITION, seen while a row
                // is being removed, is ignored.
                int pos = holder.getAdapterPosition();
                if (onItemClickListener != null && pos != RecyclerView.NO_POSITION) {
                    onItemClickListener.onItemClick(v, holder.getItemViewType(), pos, getItem(pos));
                }
            }
        });
        // The row listener is set before bindData, so a subclass may replace it on
        // holder.itemView.
        bindData(holder, position, getItem(position));
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void setOnDownloadClickListener(OnDownloadClickListener<T> listener) {
        this.onDownloadClickListener = listener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View view, int viewType, int position, T item);
    }
}
