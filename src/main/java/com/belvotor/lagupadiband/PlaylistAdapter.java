/*
 * Rows are bound from the held Playlist on demand: getItemCount and onBindViewHolder read it by
 * position, and setPlaylist swaps it and redraws the list. Each RowHolder looks up its three text
 * views once and forwards taps and context-menu requests, by adapter position, to the listeners
 * given at construction. The download badge reads the shared cache under AudioService.CACHE_KEY at
 * bind time, so a row's badge changes only when that row is bound again.
 */
package com.belvotor.lagupadiband;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: title, description, and whether the track is in the download cache. The
 * current track is marked while the player has it. A tap and a long press go to the listeners
 * with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Not final, because setPlaylist replaces it; while it is null the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The new playlist may differ in both size and content, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Gives null rather than failing while no playlist is set; otherwise Playlist.getItem does
        // the bounds checks.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // RecyclerView binds only positions below this count, so a count of zero keeps
        // onBindViewHolder from reading a null playlist.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row gets matching layout params.
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A row is marked only when it holds the playlist's current index and the player is not
        // Stopped; for example, the current index while Paused is still marked.
        boolean current = playlist.isCurrentIndex(position) && playlist.playerState != AudioService.PlaybackState.Stopped;
        holder.title.setText(item.title);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Holders are reused, so colour 0, fully transparent, clears a highlight left by an
        // earlier bind.
        holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_row) : 0);
        AudioCacheMap cache = AudioCacheService.getCache(AudioService.CACHE_KEY);
        // A missing cache counts as not cached.
        boolean cached = cache != null && cache.isCached(item.uri);
        holder.status.setText(R.string.status_downloaded);
        holder.status.setVisibility(cached ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and the listener receives it as is.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
