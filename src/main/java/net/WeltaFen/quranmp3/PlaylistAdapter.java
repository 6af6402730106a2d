/*
 * Shows a playlist in a RecyclerView, one row per track with its title and a status line. The
 * status joins the playback state of the current track with, when a cache control is set, that
 * track's cache state. Rows are inflated from the layout given to the constructor, and clicks and
 * context-menu requests are passed to optional listeners along with the row's adapter position.
 * setPlaylist and setAudioCache replace their state and redraw every row. A null playlist gives
 * zero rows.
 */
package net.WeltaFen.quranmp3;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: each track's title, whether it plays and, given a cache, its download state. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    private Playlist playlist;
    private AudioCacheControl audioCache;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemContextMenuListener contextMenuListener, Playlist playlist, AudioCacheControl audioCache) {
        // This constructor fixes the row layout and keeps the cache control, so its rows can show
        // download states.
        this(context, clickListener, contextMenuListener, playlist, R.layout.audio_list_row_audio524926);
        this.audioCache = audioCache;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public void setAudioCache(AudioCacheControl audioCache) {
        this.audioCache = audioCache;
        notifyDataSetChanged();
    }

    /**
     * Returns null for a null playlist or an index the playlist rejects, so binding never reads
     * past its end.
     */
    public Object getItem(int position) {
        return playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (clickListener != null) {
                    // The position is read when the click happens rather than when the row is
                    // created, because a recycled holder moves between positions. It may be
                    // RecyclerView.NO_POSITION while the adapter is updating.
                    clickListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        if (holder.titleView != null) {
            holder.titleView.setText(item != null ? item.title : "");
        }

        String status = "";
        // Only the current track gets a playback status, and only when the player isn't Stopped.
        // The status is the state's enum name.
        boolean current = playlist != null && playlist.isCurrentIndex(position);
        if (current && playlist.playerState != AudioService.PlaybackState.Stopped) {
            status = playlist.playerState.name();
        }
        if (audioCache != null && item != null) {
            CacheItem.CacheStatus cacheStatus = audioCache.getStatus(item.uri);
            // A DOWNLOADING status shows the localized text, and NONE or null shows nothing. Any
            // other status name is shown with only its first letter in upper case, so a name "ABC"
            // becomes "Abc".
            String cacheText = cacheStatus == CacheItem.CacheStatus.DOWNLOADING
                    ? context.getString(R.string.status_downloading)
                    : cacheStatus == null || cacheStatus == CacheItem.CacheStatus.NONE ? ""
                    : cacheStatus.name().charAt(0) + cacheStatus.name().substring(1).toLowerCase();
            // Two non-empty parts are joined with a comma, for example "X" and "Abc" give "X,
            // Abc". Otherwise whichever part is non-empty stands alone.
            status = status.length() > 0 && cacheText.length() > 0 ? status + ", " + cacheText : status + cacheText;
        }
        if (holder.statusView != null) {
            holder.statusView.setText(status);
            // An empty status hides the view, so the row takes no space for it.
            holder.statusView.setVisibility(status.length() > 0 ? View.VISIBLE : View.GONE);
        }
        // The activated state marks the current track's row for state-based backgrounds.
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    /**
     * findViewById gives null when the row layout lacks an id, which is why binding checks both
     * views.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView statusView;

        ViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            statusView = (TextView) itemView.findViewById(R.id.row_status);
        }
    }
}
