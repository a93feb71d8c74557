package com.teldalio.musicradio;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** Shows a playlist's tracks, one row each, and passes taps and long-presses to its screen. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position at tap time, which is RecyclerView.NO_POSITION (-1) while the
     * row is being removed or a data change has not been laid out yet.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills a row's context menu; the items use the action as group id and the position as item id. */
    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it; null means the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The old and new playlists are not compared, so every row is rebound.
        notifyDataSetChanged();
    }

    /** The item at a position, or null. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
        // The position is read when the row is tapped, not when the holder is made, because the
        // holder is reused for other rows.
        holder.itemView.setOnClickListener(v -> clickListener.onItemClick(holder.getAdapterPosition()));
        // The menu is the window's context menu, so its selections reach Activity.onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(
                (menu, v, menuInfo) -> menuListener.onCreateContextMenu(menu, holder.getAdapterPosition()));
        return holder;
    }

    /**
     * Shows the title (the uri if there is none) and the description. The current row is activated,
     * its title bold while the track is in the player (not Stopped).
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The playlist is never null here, because a null playlist gives a count of 0 and so no
        // bind.
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title != null ? item.title : item.uri);
        holder.description.setText(item.description);
        holder.itemView.setActivated(current);
        holder.title.setTypeface(null,
                current && playlist.playbackState != AudioService.PlaybackState.Stopped ? Typeface.BOLD : Typeface.NORMAL);
    }

    static class ViewHolder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            // Both ids must exist in rowLayout; a missing one leaves a null view and binding
            // throws.
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
        }

        /**
         * Every row of this adapter asks for a divider.
         */
        @Override
        public boolean isDividerEnabled() {
            return true;
        }
    }
}
