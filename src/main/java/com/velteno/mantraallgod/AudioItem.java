package com.velteno.mantraallgod;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (an asset name relative to the playlist's folder, or a URL),
 * title, description and type from a screen's track arrays, and the details the screens read
 * with it (artist, album, year, duration).
 */
public class AudioItem implements Parcelable
{
	/** Where a track comes from, by its type value in the track_types arrays. */
	public enum Source
	{
		/** "asset" (and any unknown type): a file in the app's assets */
		ASSET,
		/** "live": a live stream */
		LIVE_STREAM,
		/** "remote": a file to fetch by its URL */
		REMOTE;

		public boolean isLiveStream() { return this == LIVE_STREAM; }

		static Source of(String type)
		{
			if ("live".equals(type))
				return LIVE_STREAM;
			return "remote".equals(type) ? REMOTE : ASSET;
		}
	}

	private final String uri;
	private final String title;
	private final String description;
	private final String type;
	/** Read by the screens' now-playing text; no code of the app sets them, so they stay null */
	String artist, album, year;
	/** In milliseconds, -1 while unknown; Audio69678's track info sets it */
	int duration = -1;

	public AudioItem(String uri, String title, String description, String type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item that matches no other. */
	public static AudioItem createEmpty()
	{
		return new AudioItem(null, null, null, null);
	}

	/** Both null, or the same address, title, description and type. */
	public static boolean isSame(AudioItem a, AudioItem b)
	{
		return a == b || (a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title)
			&& equal(a.description, b.description) && equal(a.type, b.type));
	}

	private static boolean equal(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/** The same non-empty address. */
	public boolean matches(AudioItem other)
	{
		return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
	}

	public String getUri() { return uri; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getType() { return type; }
	public String getArtist() { return artist; }
	public String getAlbum() { return album; }
	public String getYear() { return year; }
	public int getDuration() { return duration; }
	public Source getSource() { return Source.of(type); }
	public boolean isAsset() { return getSource() == Source.ASSET; }
	/** A remote file can be downloaded into the cache; a live stream cannot. */
	public boolean isCacheable() { return getSource() == Source.REMOTE; }
	/** A stream or remote file has a link worth sharing. */
	public boolean hasLink() { return getSource() != Source.ASSET; }

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeInt(duration);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.duration = in.readInt();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
