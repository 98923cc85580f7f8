/*
 * Binds a playlist's tracks to rows of an inflated layout. Each row shows the title, an optional
 * description, and a state line. For the current track that line holds the player's state; for
 * other rows it holds the download state read from the shared cache map. Taps and long-presses go
 * through the row holder, which resolves the adapter position and hands it to the two listener
 * callbacks. setPlaylist swaps the data and redraws every row, and a null playlist yields zero
 * rows.
 */
package com.peldano.atifaslam;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the screen's row layout. The screens redraw it on every player
 * state change and cache sync, so the current row follows the player and the others their
 * download state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface ItemClickListener
    {
        void onTrackSelected(int position);
    }

    /**
     * Lets the owner fill the long-press menu for the row at position.
     */
    public interface ContextMenuListener
    {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ContextMenuListener contextMenuListener;
    private final ItemClickListener itemClickListener;
    private final int rowLayout;
    /**
     * Not final so setPlaylist can replace it; it may be null, which getItem and getItemCount
     * treat as an empty list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ContextMenuListener contextMenuListener,
                           ItemClickListener itemClickListener, Playlist playlist, int rowLayout)
    {
        this.inflater = LayoutInflater.from(context);
        this.contextMenuListener = contextMenuListener;
        this.itemClickListener = itemClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // The whole list is redrawn because the new playlist may differ in both length and
        // content.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // With attachToRoot false the RecyclerView attaches the row itself; the parent is passed
        // only so the layout's params resolve.
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = getItem(position);
        // When there is no item for the position, the recycled row keeps whatever text it had.
        if (item == null)
        {
            return;
        }

        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // A null or empty description collapses its line with GONE, so the row keeps no space for
        // it.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ?
                                         View.VISIBLE : View.GONE);

        // Only the current track carries the player's state; a stopped player shows none
        boolean current = playlist.isCurrentIndex(position);
        AudioService.PlayerState state = playlist.playerState;
        boolean showState = current && state != AudioService.PlayerState.Stopped;
        // The player state shows as its raw enum name. Every other row, and the current row while
        // Stopped, shows the cache text, which may be empty.
        String text = showState ? state.name() : cacheText(item.uri);
        holder.state.setText(text);
        // An empty state text hides the view, so rows with no state take no space for it.
        holder.state.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
        // The activated flag marks the current row so a state-list background can highlight it.
        holder.itemView.setActivated(current);
    }

    /** The row's download state, from the cache file that all three screens make current. */
    private String cacheText(String uri)
    {
        // Returns an empty string when no map is registered under that name, for example before
        // the cache service has loaded it.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cache == null)
        {
            return "";
        }
        // A ready copy takes precedence over any status the map also records.
        if (cache.isReady(uri))
        {
            return inflater.getContext().getString(R.string.audio_cache_state_downloaded);
        }
        switch (cache.getStatus(uri))
        {
            // Queued and running downloads share one label. Any other status gives no text.
            case QUEUED:
            case DOWNLOADING:
                return inflater.getContext().getString(R.string.audio_cache_state_downloading);
            case ERROR:
                return inflater.getContext().getString(R.string.audio_cache_state_error);
            default:
                return "";
        }
    }

    /**
     * Routes the row's click and context-menu events back to the adapter's listeners.
     */
    public class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row)
        {
            super(row);
            title = (TextView)row.findViewById(R.id.row_title);
            description = (TextView)row.findViewById(R.id.row_description);
            state = (TextView)row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is NO_POSITION while the row is being removed or the data changed
            // without a new layout, and such clicks are dropped.
            int position = getAdapterPosition();
            if (itemClickListener != null && position != RecyclerView.NO_POSITION)
            {
                itemClickListener.onTrackSelected(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view,
                                        ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // Uses the same position guard as onClick; without a listener the menu stays empty.
            if (contextMenuListener != null && position != RecyclerView.NO_POSITION)
            {
                contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        }
    }
}
