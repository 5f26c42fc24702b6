/*
 * Feeds a RecyclerView from a Playlist that may be null or replaced later, treating null as an
 * empty list. Row count and items come from the playlist, and each row is inflated from the layout
 * resource given at construction; its title and activated state are set at bind time. Taps and
 * context-menu creation go to the two listeners with the row's adapter position at the moment of
 * the event. setPlaylist swaps the whole data set and has every row rebound.
 */
package com.mivorio.dev627071.app635327;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A screen's playlist as rows: each shows its track's title, and the current track's row is
 * activated. A tap and a long press go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Asked to fill the context menu of the row at a position when that row is long pressed.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;

        RowHolder(View row) {
            super(row);
            // Looked up once per holder, so every row layout passed in must contain a TextView
            // with id row_title.
            title = (TextView) row.findViewById(R.id.row_title);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter reports no rows and no items.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change is known, so all rows are rebound.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // Zero rows when there is no playlist, so RecyclerView never asks onBindViewHolder to bind
        // against a null playlist.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder rather than at each bind; because a holder is
        // reused for other positions, they read getAdapterPosition when the event fires.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View row, ContextMenu.ContextMenuInfo info) {
                contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item gets empty text so that a recycled row does not keep an earlier title.
        holder.title.setText(item == null ? "" : item.title);
        // Set to true or false on every bind, so a reused row drops the highlight of a track that
        // is no longer current.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
