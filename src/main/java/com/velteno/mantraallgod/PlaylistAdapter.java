/*
 * Feeds a Playlist to an AdapterView: row count and items come straight from the playlist, so a
 * null playlist shows no rows, and setPlaylist swaps it and makes the view redraw.
 */
package com.velteno.mantraallgod;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each in the given layout (row_title, row_indicator). The
 * indicator marks the current track, green while the player plays it.
 */
public class PlaylistAdapter extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final int rowLayoutResId;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayoutResId)
	{
		this.inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public int getCount()
	{
		return playlist == null ? 0 : playlist.size();
	}

	public AudioItem getItem(int position)
	{
		return playlist == null ? null : playlist.getItem(position);
	}

	public long getItemId(int position)
	{
		// The id is just the position, so a track's id changes whenever the tracks shift.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Rows are recycled, so each branch below must set the indicator's visibility, or a reused
		// row would keep its old mark.
		View row = convertView != null ? convertView : inflater.inflate(rowLayoutResId, parent, false);
		AudioItem item = getItem(position);
		((TextView) row.findViewById(R.id.row_title)).setText(item == null ? "" : item.getTitle());
		ImageView indicator = row.findViewById(R.id.row_indicator);
		// The playlist is non-null here, since getView only runs for positions below getCount,
		// which is 0 without one.
		if (playlist.isCurrentIndex(position))
		{
			indicator.setImageResource(playlist.getPlayerState() == AudioService.PlaybackState.Playing
					? R.drawable.ic_row_playing : R.drawable.ic_row_current);
			indicator.setVisibility(View.VISIBLE);
		}
		else
			indicator.setVisibility(View.INVISIBLE);
		return row;
	}
}
