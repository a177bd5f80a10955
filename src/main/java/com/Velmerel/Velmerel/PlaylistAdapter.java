/*
 * Binds each playlist item to a row inflated from the given layout, and forwards row clicks and
 * context-menu requests to the listeners by position. setPlaylist swaps the playlist and redraws
 * every row. The play icon follows the playlist's current index only when rows are bound again.
 */
package com.Velmerel.Velmerel;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

// Shows a playlist's tracks in a RecyclerView; the current track's row shows the play icon.
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * This may be null, and the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context ctx, ItemClickListener clickListener, ContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(ctx);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder here, not in onBindViewHolder, so a recycled row
        // keeps a single pair of listeners.
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(rowLayoutRes, parent, false)) { };
        // The position is read when the event comes, so it stays right after list changes.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row has no
                // settled position. That value is passed on unchanged, so listeners must check it.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The item is not null here, since position is below getItemCount. The row layout must
        // hold a TextView title, a TextView description and a TintableImageView playing.
        AudioItem item = getItem(position);
        ((TextView) holder.itemView.findViewById(R.id.title)).setText(item.title);
        ((TextView) holder.itemView.findViewById(R.id.description)).setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        TintableImageView playing = (TintableImageView) holder.itemView.findViewById(R.id.playing);
        // INVISIBLE keeps the icon's space, so rows line up whether or not they are current.
        playing.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        playing.setSelected(current);
    }
}
