package com.velteno.mantraallgod;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The tracks of a screen, with a current index, a play order (sequential or shuffled) and a
 * repeat mode. PlaylistExpander builds it from a screen's track arrays; PlaylistLoader saves it
 * to an app-private JSON file with the time of saving and reads it back.
 */
public class Playlist
{
	/** The names are stored in preferences. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** The names are stored in preferences that two screens share. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** AUTOMATIC selects the first track when the playlist is built. */
	public enum StartMode { AUTOMATIC }

	/** MANUAL: the user skips on; AUTOMATIC: a track ended, so ONE_TRACK plays it again. */
	public enum AdvanceMode { MANUAL, AUTOMATIC }

	private final String id;
	/** The playlist path, e.g. "Audio69675/playlist_..."; its folder holds the asset tracks. */
	private final String name;
	/** Descriptive fields (description, author, copyright, source, album, genre, image, type, owner) */
	private final Map<String, String> info = new HashMap<String, String>();
	private final List<AudioItem> items;
	/** The play order: list indexes in the order they are played */
	private final List<Integer> order = new ArrayList<Integer>();
	private int currentIndex = -1;
	private RepeatMode repeatMode = RepeatMode.OFF;
	private AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

	Playlist(String id, String name, List<AudioItem> items)
	{
		this.id = id;
		this.name = name;
		this.items = items;
		resetOrder();
	}

	/** A playlist is expandable (loaded, expanded, saved and refreshed by its manager) when it holds remote files. */
	public static boolean isExpandable(Context context, int typesResId, int filesResId)
	{
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesResId);
		final String[] files = resources.getStringArray(filesResId);
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (AudioItem.Source.of(types[i]) == AudioItem.Source.REMOTE)
				return true;
		}
		return false;
	}

	/** Content comparison keeps no shared state, so there is nothing to set up. */
	public static void prepareComparison()
	{
	}

	public int size() { return items.size(); }
	public String getId() { return id; }
	public String getName() { return name; }
	public String getDescription() { return info.get("description"); }
	public String getAuthor() { return info.get("author"); }
	public String getCopyright() { return info.get("copyright"); }
	public String getSource() { return info.get("source"); }
	public String getAlbum() { return info.get("album"); }
	public String getGenre() { return info.get("genre"); }
	public String getImage() { return info.get("image"); }
	public String getType() { return info.get("type"); }
	public List<AudioItem> getTracks() { return new ArrayList<AudioItem>(items); }

	/** The asset folder: the path of the name before its last "/" ("" if none). */
	public String getFolder()
	{
		final int slash = name == null ? -1 : name.lastIndexOf('/');
		return slash < 0 ? "" : name.substring(0, slash);
	}

	/** The same playlist (same id), whatever its tracks or order. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist, with tracks from the same addresses: either can stand in for the other. */
	public boolean hasSameSource(Playlist other)
	{
		if (!isSamePlaylist(other) || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!items.get(i).matches(other.items.get(i)))
				return false;
		}
		return true;
	}

	/** The same tracks (address, title, description and type) in the same list order. */
	public boolean hasSameContent(Playlist other)
	{
		if (other == null || other.size() != size())
			return false;
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.isSame(items.get(i), other.items.get(i)))
				return false;
		}
		return true;
	}

	public boolean hasSameOrder(Playlist other)
	{
		return other != null && order.equals(other.order);
	}

	public int getCurrentIndex() { return currentIndex; }
	public boolean isCurrentIndex(int index) { return index != -1 && index == currentIndex; }
	public boolean isValidIndex(int index) { return index >= 0 && index < items.size(); }

	/** Sets the current track; -1 means none, another invalid index is ignored. */
	public void setCurrentIndex(int index)
	{
		if (index == -1 || isValidIndex(index))
			currentIndex = index;
	}

	public AudioItem getItem(int index) { return isValidIndex(index) ? items.get(index) : null; }
	public AudioItem getCurrentItem() { return getItem(currentIndex); }

	public String getTrackUri(int index)
	{
		final AudioItem item = getItem(index);
		return item == null ? null : item.getUri();
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++) {
			if (AudioItem.isSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; uri != null && i < items.size(); i++) {
			if (uri.equals(items.get(i).getUri()))
				return i;
		}
		return -1;
	}

	public RepeatMode getRepeatMode() { return repeatMode; }
	public void setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; }
	/** The player's state, as the list rows show it. */
	public AudioService.PlaybackState getPlayerState() { return playerState; }
	public void setPlayerState(AudioService.PlaybackState playerState) { this.playerState = playerState; }
	public ShuffleMode getShuffleMode() { return shuffleMode; }

	/** Any mode but SHUFFLE puts the play order back to the list order; shuffle() makes a new one. */
	public void setShuffleMode(ShuffleMode shuffleMode)
	{
		this.shuffleMode = shuffleMode;
		if (shuffleMode != ShuffleMode.SHUFFLE)
			resetOrder();
	}

	/** Makes a random play order that starts with the current track. */
	public void shuffle()
	{
		Collections.shuffle(order);
		if (currentIndex != -1) {
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/** Moves to the next track in play order; past the last one only ALL_TRACKS starts again. */
	public boolean next(AdvanceMode mode)
	{
		if (items.isEmpty())
			return false;
		if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
			return true;
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = 0;
		}
		currentIndex = order.get(position);
		return true;
	}

	/** Moves to the previous track in play order; before the first one only ALL_TRACKS goes to the last. */
	public boolean previous()
	{
		if (items.isEmpty())
			return false;
		int position = order.indexOf(currentIndex) - 1;
		if (position < 0) {
			if (repeatMode != RepeatMode.ALL_TRACKS)
				return false;
			position = order.size() - 1;
		}
		currentIndex = order.get(position);
		return true;
	}

	private void resetOrder()
	{
		order.clear();
		for (int i = 0; i < items.size(); i++)
			order.add(i);
	}

	JSONObject toJson() throws JSONException
	{
		final JSONArray tracks = new JSONArray();
		for (AudioItem item : items) {
			tracks.put(new JSONObject().put("uri", item.getUri()).put("title", item.getTitle())
				.put("description", item.getDescription()).put("type", item.getType()));
		}
		return new JSONObject().put("id", id).put("name", name).put("info", new JSONObject(info))
			.put("repeat", repeatMode.name()).put("shuffle", shuffleMode.name())
			.put("current", currentIndex).put("order", new JSONArray(order)).put("tracks", tracks);
	}

	static Playlist fromJson(JSONObject json) throws JSONException
	{
		final JSONArray tracks = json.getJSONArray("tracks");
		final List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < tracks.length(); i++) {
			final JSONObject track = tracks.getJSONObject(i);
			items.add(new AudioItem(track.getString("uri"), track.optString("title", null),
				track.optString("description", null), track.optString("type", null)));
		}
		final Playlist playlist = new Playlist(json.optString("id", null), json.optString("name", null), items);
		final JSONObject info = json.optJSONObject("info");
		for (Iterator<String> keys = info == null ? null : info.keys(); keys != null && keys.hasNext(); ) {
			final String key = keys.next();
			playlist.info.put(key, info.getString(key));
		}
		playlist.repeatMode = RepeatMode.valueOf(json.optString("repeat", RepeatMode.OFF.name()));
		playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffle", ShuffleMode.SEQUENTIAL.name()));
		final JSONArray order = json.optJSONArray("order");
		if (order != null && order.length() == items.size()) {
			playlist.order.clear();
			for (int i = 0; i < order.length(); i++)
				playlist.order.add(order.getInt(i));
		}
		playlist.setCurrentIndex(json.optInt("current", -1));
		return playlist;
	}

	/** Builds a playlist; a screen gives its path and track arrays, a manager a template's id and name. */
	public static class PlaylistExpander
	{
		private enum State { PENDING, RUNNING, DONE }

		private volatile State state = State.PENDING;
		private volatile boolean cancelled;
		private String id;
		private String name;
		private final Map<String, String> info = new HashMap<String, String>();
		private List<AudioItem> tracks = new ArrayList<AudioItem>();
		/** files, titles, descriptions and types, made into tracks by build() */
		private String[][] details;
		private StartMode startMode;
		private ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		private RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context context)
		{
			info.put("owner", context.getClass().getName());
		}

		public PlaylistExpander(String id, String name)
		{
			this.id = id;
			this.name = name;
		}

		private PlaylistExpander put(String key, String value)
		{
			if (value != null)
				info.put(key, value);
			return this;
		}

		public PlaylistExpander setName(String name) { this.name = name; return this; }
		public PlaylistExpander setOwner(String owner) { return put("owner", owner); }
		public PlaylistExpander setDescription(String description) { return put("description", description); }
		public PlaylistExpander setAuthor(String author) { return put("author", author); }
		public PlaylistExpander setCopyright(String copyright) { return put("copyright", copyright); }
		public PlaylistExpander setSource(String source) { return put("source", source); }
		public PlaylistExpander withAlbum(String album) { return put("album", album); }
		public PlaylistExpander withGenre(String genre) { return put("genre", genre); }
		public PlaylistExpander setImage(String image) { return put("image", image); }
		public PlaylistExpander setType(String type) { return put("type", type); }
		public PlaylistExpander setStartMode(StartMode startMode) { this.startMode = startMode; return this; }
		public PlaylistExpander setShuffleMode(ShuffleMode shuffleMode) { this.shuffleMode = shuffleMode; return this; }
		public PlaylistExpander setRepeatMode(RepeatMode repeatMode) { this.repeatMode = repeatMode; return this; }
		public PlaylistExpander setTracks(List<AudioItem> tracks) { this.tracks = new ArrayList<AudioItem>(tracks); return this; }

		/** The tracks from a screen's four parallel string arrays. */
		public PlaylistExpander setTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId)
		{
			final Resources resources = context.getResources();
			return setTrackDetails(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
				resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
		}

		/** The tracks from four parallel arrays; they replace any tracks set before. */
		public PlaylistExpander setTrackDetails(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			details = new String[][] { files, titles, descriptions, types };
			return this;
		}

		/** @return the playlist, or null when cancelled or when the track arrays differ in length */
		public Playlist build()
		{
			state = State.RUNNING;
			try {
				final List<AudioItem> list = new ArrayList<AudioItem>(tracks);
				if (details != null) {
					final String[] files = details[0];
					if (details[1].length != files.length || details[2].length != files.length || details[3].length != files.length)
						return null;
					list.clear();
					for (int i = 0; i < files.length && !cancelled; i++)
						list.add(new AudioItem(files[i], details[1][i], details[2][i], details[3][i]));
				}
				if (cancelled)
					return null;
				final Playlist playlist = new Playlist(id != null ? id : name, name, list);
				playlist.info.putAll(info);
				playlist.setShuffleMode(shuffleMode);
				playlist.setRepeatMode(repeatMode);
				if (startMode == StartMode.AUTOMATIC && !list.isEmpty())
					playlist.setCurrentIndex(0);
				return playlist;
			} finally {
				state = State.DONE;
			}
		}

		public boolean isPending() { return state == State.PENDING; }
		public boolean isStarted() { return state != State.PENDING; }
		public boolean isRunning() { return state == State.RUNNING; }
		public boolean isCancelled() { return cancelled; }
		public void cancel() { cancelled = true; }
	}

	/** Saves a playlist to an app-private JSON file, with the time of saving, and loads it back. */
	public static class PlaylistLoader
	{
		public enum LoaderState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

		/** Set to CANCELLED from another thread to stop a load or save. */
		public volatile LoaderState state = LoaderState.IDLE;
		/** When the loaded or saved file was saved (ms since the epoch) */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		public boolean isLoading() { return state == LoaderState.LOADING; }
		public boolean isSaving() { return state == LoaderState.SAVING; }
		public boolean isCancelled() { return state == LoaderState.CANCELLED; }
		public boolean hasFailed() { return state == LoaderState.FAILED; }

		/** @throws java.io.FileNotFoundException when there is no such file */
		public void load(Context context, String filename) throws IOException
		{
			if (isCancelled())
				return;
			state = LoaderState.LOADING;
			try {
				final InputStream in = context.openFileInput(filename);
				final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					final byte[] buffer = new byte[4096];
					for (int n; !isCancelled() && (n = in.read(buffer)) > 0; )
						bytes.write(buffer, 0, n);
				} finally {
					in.close();
				}
				if (isCancelled())
					return;
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				playlist = fromJson(json);
				timestamp = json.getLong("timestamp");
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException | IllegalArgumentException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unreadable playlist " + filename, e);
			}
			if (!isCancelled())
				state = LoaderState.DONE;
		}

		/** @return the loaded playlist (null before a load) */
		public Playlist read(Context context)
		{
			return playlist;
		}

		public void save(Context context, String filename) throws IOException
		{
			if (isCancelled())
				throw new IOException("Saving cancelled");
			state = LoaderState.SAVING;
			try {
				final long now = System.currentTimeMillis();
				final byte[] data = playlist.toJson().put("timestamp", now).toString().getBytes("UTF-8");
				final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try {
					out.write(data);
				} finally {
					out.close();
				}
				timestamp = now;
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("Unwritable playlist " + filename, e);
			}
			state = LoaderState.DONE;
		}
	}
}
