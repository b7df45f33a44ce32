/*
 * A RecyclerView adapter over a Playlist that may be swapped or null. Each holder is inflated from
 * the given layout and wired once with listeners that read the holder's adapter position when the
 * event fires, so a reused row reports its current index. Binding fills the title and marks the
 * current entry activated.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: each shows its entry's title, and the current entry's row is
 * activated. A tap and a long press go to the screen's listeners with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface OnItemClickListener
	{
		void onItemClick(int position);
	}

	public interface OnContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;

		RowHolder(View itemView)
		{
			super(itemView);
			// The row layout must provide a TextView with the id android.R.id.text1.
			title = (TextView) itemView.findViewById(android.R.id.text1);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener contextMenuListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener,
			OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Rebinds every row, which also moves the activated highlight to the new list's current
		// entry.
		notifyDataSetChanged();
	}

	/**
	 * The entry at the position, or null when there is no list or no such entry.
	 */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// A null playlist shows no rows, so onBindViewHolder is never reached without one.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// getAdapterPosition can be RecyclerView.NO_POSITION, -1, during a layout change,
				// and the listener receives it as is.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				contextMenuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		String title = item != null ? item.title : null;
		if(title == null || title.length() == 0)
		{
			title = context.getString(R.string.track_has_no_title);
		}
		holder.title.setText(title);
		// Compared with the current index at bind time, so a change of current index shows only
		// after the rows are rebound.
		holder.itemView.setActivated(position == playlist.getCurrentIndex());
	}
}
