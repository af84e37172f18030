/*
 * Feeds a RecyclerView from a Playlist. The row count and each row's title come from the playlist,
 * and a row is drawn activated when the playlist reports its index as current. Each view holder
 * passes taps and context-menu requests to the two listeners given at construction, with the
 * holder's adapter position. The static addTrackEntries fills a row's context menu from the
 * player's state and an AudioCacheService, and puts the row's position in every item id so the
 * handler can find the track. Replacing the playlist redraws all rows.
 */
package com.mivorio.dev640835.app671516;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list: each shows its track's title, and the current track's
 * row is marked. A tap and a long press on a row go to the screen's listeners with the row's
 * position.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Adds a row's player and cache entries to its context menu, with the row's position as item
     * id. The player's entries follow the state of the track it plays from this list (current);
     * the cache entries of a remote file follow its record.
     */
    static void addTrackEntries(ContextMenu menu, int position, AudioItem track, boolean current,
            boolean playing, AudioCacheService cacheService) {
        // Exactly one play-or-pause entry is added. Pause appears only for the current track while
        // it plays. Otherwise play appears, with group 15 for the current track and 14 for any
        // other, so a handler can tell the two apart by group id.
        if (current && playing) {
            menu.add(16, position, 0, R.string.audio_pause);
        } else {
            menu.add(current ? 15 : 14, position, 0, R.string.audio_play);
        }
        // Stop is offered for the current track whether it plays or is paused.
        if (current) {
            menu.add(17, position, 0, R.string.options_menu_stop);
        }
        // Cache entries need a service and a cacheable track that is not a live stream. The checks
        // run in order: downloading comes before cached, and a QUEUED track that isn't cached gets
        // no cache entry at all.
        if (cacheService != null && track.isCacheable() && !track.type.isLiveStream()) {
            CacheItem.CacheState state = cacheService.getState(track.uri);
            if (state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheService.isCached(track.uri)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else if (state != CacheItem.CacheState.QUEUED) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Reset position appears for the current track, or for any other track whose cache record
        // holds a saved position above zero.
        if (current || (cacheService != null && cacheService.getItem(track.uri).position > 0)) {
            menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Null until a playlist is given. getItem and getItemCount treat null as empty.
     * onBindViewHolder reads it with no check, but with a count of zero no row is bound.
     */
    private Playlist playlist;

    public TrackListAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // No finer change is known, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, or null.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the one layout given at construction. That layout must contain a TextView
        // with id android.R.id.text1, which the holder looks up.
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        holder.titleView.setText(playlist.getItem(position).title);
        // The current row is marked through the activated state, so the row layout's background
        // can style it.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView titleView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION for a row being removed, and the
            // listener receives that value as it is.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
