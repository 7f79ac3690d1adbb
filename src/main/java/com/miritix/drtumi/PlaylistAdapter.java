/*
 * Feeds a RecyclerView with one row per track of a Playlist that may be null or replaced later.
 * getItemCount and getItem read the playlist through null checks. onCreateViewHolder inflates a
 * RowHolder, which finds its two text views once and registers itself as the row's click and
 * context-menu listener. onBindViewHolder fills a row from its track and bolds it when its
 * position is the current index, so the bold title moves only when rows are bound again.
 */
package com.miritix.drtumi;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description of each track, the current track's title in bold.
 * A tap reports the row to the ItemClickListener; a long press lets the ContextMenuListener fill
 * the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		/** The row tapped; negative when the row is no longer in the list. */
		void onItemClick(int index);
	}

	public interface ContextMenuListener
	{
		/** Fills the context menu of the row; negative when the row is no longer in the list. */
		void onCreateItemContextMenu(ContextMenu menu, int index);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Inflated for every row; without row_title or row_description the holder's fields are null
	 * and binding fails.
	 */
	private final int rowLayoutRes;
	private Playlist playlist;

	/** The playlist may be null (no rows); the row layout holds row_title and row_description. */
	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		// notifyDataSetChanged rebinds every visible row, so a new current track is bolded even
		// when the count stays the same.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track of a row, null if there is none. */
	public AudioItem getItem(int index)
	{
		return playlist == null ? null : playlist.getItem(index);
	}

	@Override
	public int getItemCount()
	{
		return playlist == null ? 0 : playlist.getCount();
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row itself; the parent only lets
		// the layout's own params apply.
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		// E.g. current index 2: row 2 is bold and every other row is set back to normal, which
		// matters because holders are reused for other positions.
		holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// Both listeners are called without a null check, so the constructor must get non-null
			// ones.
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
