package com.velteno.mantraallgod;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;

import java.io.IOException;

/**
 * Lists the tracks of its playlist, which its playlist manager loads from the saved file or else
 * expands from the track arrays and saves. A row's context menu shows the track's info.
 */
public class Audio69678 extends SherlockListActivity
{
	/**
	 * Dialog ids for showDialog, as the Show* helpers use them.
	 */
	final static int DIALOG_TRACK_INFO = 2;
	final static int DIALOG_GETTING_TRACK_INFO = 3;
	private static final String PLAYLIST_NAME = "Audio69678/playlist_491596_325493_69678";
	private static final String PLAYLIST_FILE = "Audio69678_playlist.json";

	private Playlist playlist;
	private PlaylistManagerReceiver playlistReceiver;
	// The track info dialog's view
	private View trackInfoView;
	// The running track info lookup
	InfoTask<?> trackInfoTask;
	// What the track info dialog shows, filled by the Show* helpers
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	int trackInfoDuration = -1;
	String trackInfoDurationText;
	boolean showingTrackInfo;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		registerForContextMenu(getListView());

		IntentFilter intentFilter = new IntentFilter(Audio69678_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		intentFilter.addAction(Audio69678_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		intentFilter.addAction(Audio69678_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistReceiver = new PlaylistManagerReceiver();
		registerReceiver(playlistReceiver, intentFilter);

		// The saved playlist is shown if it loads; otherwise the receiver has it expanded.
		Intent intent = new Intent(Audio69678_PlaylistManager.ACTION_LOAD, null, this, Audio69678_PlaylistManager.class);
		intent.putExtra(Audio69678_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		startService(intent);
	}

	protected void onDestroy()
	{
		unregisterReceiver(playlistReceiver);

		// A lookup still running would show its dialog on a destroyed activity.
		if (trackInfoTask != null)
			trackInfoTask.cancel(true);

		super.onDestroy();
	}

	/**
	 *  Ask the playlist manager to build the playlist from the track arrays and save it
	 */
	private void expandPlaylist()
	{
		// The manager expands the playlist it holds, so it gets the empty one first.
		Audio69678_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander(this).setName(PLAYLIST_NAME).build());

		Intent intent = new Intent(Audio69678_PlaylistManager.ACTION_EXPAND, null, this, Audio69678_PlaylistManager.class);
		intent.putExtra(Audio69678_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Audio69678_track_files);
		intent.putExtra(Audio69678_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Audio69678_track_titles);
		intent.putExtra(Audio69678_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio69678_track_descriptions);
		intent.putExtra(Audio69678_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Audio69678_track_types);
		intent.putExtra(Audio69678_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
		intent.putExtra(Audio69678_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	/**
	 * Receives broadcast intents from the playlist manager service
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		public void onReceive(Context context, Intent intent)
		{
			if (Audio69678_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
				expandPlaylist();
			else if (Audio69678_PlaylistManager.getCurrentPlaylist() != null)
			{
				// Loaded or expanded
				playlist = Audio69678_PlaylistManager.getCurrentPlaylist();
				setListAdapter(new PlaylistAdapter(Audio69678.this, playlist, R.layout.audio_list_row_audio69675));
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		// The item id holds the track index; group 6 is track info, as in the sibling screens.
		int position = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
		menu.setHeaderTitle(playlist.getItem(position).getTitle());
		menu.add(6, position, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		if (item.getGroupId() != 6)
			return super.onContextItemSelected(item);

		showTrackInfo(playlist.getItem(item.getItemId()));
		return true;
	}

	/**
	 * Shows the progress dialog while the track's info is looked up, then the Show* helpers show
	 * what was found
	 */
	private void showTrackInfo(final AudioItem audioItem)
	{
		MetadataFetcher.DownloaderListener listener = new MetadataFetcher.DownloaderListener()
		{
			public void onDownloaderTaskComplete(Object result)
			{
				// A live stream reports StreamMetadata, a file its TrackInfo, a failed lookup null.
				if (result instanceof StreamMetadata)
					new ShowMetadataListener(Audio69678.this, audioItem).onMetadataReceived((StreamMetadata) result);
				else if (result instanceof TrackInfo)
				{
					TrackInfo info = (TrackInfo) result;
					audioItem.duration = info.getDuration();

					// A file without tags has only its title and duration to show.
					if (info.getArtist() == null && info.getAlbum() == null && info.getYear() == null)
						runOnUiThread(new ShowTrackInfoRunnable(Audio69678.this, audioItem));
					else
						new ShowTrackInfoListener(Audio69678.this, audioItem).onTrackInfoReceived(info);
				}
				else
					runOnUiThread(new ShowInfoErrorRunnable(Audio69678.this));
			}
		};

		showDialog(DIALOG_GETTING_TRACK_INFO);

		if (audioItem.getSource().isLiveStream())
		{
			MetadataFetcher task = new MetadataFetcher(listener);
			trackInfoTask = task;
			task.execute(audioItem.getUri());
		}
		else if (audioItem.isAsset())
		{
			try
			{
				// Asset names are relative to the playlist's folder.
				AssetFileDescriptor file = getAssets().openFd(playlist.getFolder() + "/" + audioItem.getUri());
				AssetTrackInfoLoader task = new AssetTrackInfoLoader(listener);
				trackInfoTask = task;
				task.execute(file);
			}
			catch (IOException e)
			{
				listener.onDownloaderTaskComplete(null);
			}
		}
		else
		{
			StreamInfoTask task = new StreamInfoTask(listener);
			trackInfoTask = task;
			task.execute(audioItem.getUri());
		}
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		if (id == DIALOG_TRACK_INFO)
		{
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			});
			return dialog;
		}
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			ProgressDialog gettingTrackInfoDialog = new ProgressDialog(this);
			gettingTrackInfoDialog.setMessage(getString(R.string.getting_track_info));
			gettingTrackInfoDialog.setIndeterminate(true);
			gettingTrackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					// A cancelled lookup reports nothing.
					if (trackInfoTask != null)
						trackInfoTask.cancel(true);
					endTrackInfoLookup(Audio69678.this);
				}
			});
			return gettingTrackInfoDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO)
			refreshTrackInfoView(this);
	}

	/**
	 * Closes the progress step: the lookup is over
	 */
	static void endTrackInfoLookup(Audio69678 owner)
	{
		owner.trackInfoTask = null;
	}

	/**
	 * Prepares the info for the dialog: the duration as text, none when unknown
	 */
	static void prepareTrackInfo(Audio69678 owner)
	{
		owner.trackInfoDurationText = owner.trackInfoDuration >= 0 ? TimeFormatter.format(owner.trackInfoDuration) : "";
	}

	/**
	 * Refreshes the info view from the fields while the info is shown; a section without a value
	 * is hidden with its heading
	 */
	static void refreshTrackInfoView(Audio69678 owner)
	{
		View view = owner.trackInfoView;
		if (!owner.showingTrackInfo || view == null)
			return;

		TextView titleView = view.findViewById(R.id.title_text);
		if (owner.trackInfoTitle != null && owner.trackInfoTitle.length() > 0)
			titleView.setText(owner.trackInfoTitle);
		else
			titleView.setText(R.string.track_has_no_title);

		showSection(view, R.id.artist_heading, R.id.artist_line, R.id.artist_text, owner.trackInfoArtist);
		showSection(view, R.id.album_heading, R.id.album_line, R.id.album_text, owner.trackInfoAlbum);
		showSection(view, R.id.year_heading, R.id.year_line, R.id.year_text, owner.trackInfoYear);
		showSection(view, R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, owner.trackInfoShoutcast);
		showSection(view, R.id.duration_heading, R.id.duration_line, R.id.duration_text, owner.trackInfoDurationText);
		showSection(view, R.id.description_heading, R.id.description_line, R.id.description_text, null);
	}

	private static void showSection(View view, int headingId, int lineId, int textId, String value)
	{
		int visibility = (value != null && value.length() > 0) ? View.VISIBLE : View.GONE;
		view.findViewById(headingId).setVisibility(visibility);
		view.findViewById(lineId).setVisibility(visibility);
		TextView textView = view.findViewById(textId);
		textView.setText(value);
		textView.setVisibility(visibility);
	}
}
