/*
 * A parcelable description of one playlist entry: its address, its kind and the tags shown on
 * screen. For playback, identity is uri, title and type taken together; artist, album, year and
 * description do not count. The shared EMPTY instance is a placeholder that matches nothing, and
 * only isSameItem treats it as equal to itself, by reference.
 */
package com.ixlevan.banjarmasinradios;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AudioItem implements Parcelable
{
	/** The entry's kind, one per string of the track_types arrays. */
	public enum TrackType
	{
		STREAM, PLS, M3U, FILE, ASSET;

		/** A live stream, or a playlist file that names only live streams. */
		public boolean isLiveStream()
		{
			return this == STREAM || this == PLS || this == M3U;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String description;
	/** Stream URL, file URL or asset-relative name; also the cache key. */
	public String uri;
	public TrackType type;

	AudioItem(String uri, String title, String description, TrackType type)
	{
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	public static AudioItem empty()
	{
		return EMPTY;
	}

	public static boolean isSameItem(AudioItem a, AudioItem b)
	{
		// Two nulls count as the same item through a == b, and so does EMPTY compared with itself.
		return a == b || (a != null && a.matches(b));
	}

	public boolean matches(AudioItem other)
	{
		// Objects.equals lets two null uris, or two null titles, match each other.
		return other != null && this != EMPTY && other != EMPTY
				&& Objects.equals(uri, other.uri) && Objects.equals(title, other.title) && type == other.type;
	}

	public boolean isRemote()
	{
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable()
	{
		return type == TrackType.FILE;
	}

	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the reads in CREATOR exactly, because a Parcel holds no field
		// names.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		// A null type is written as a null string and read back as null; otherwise its name
		// round-trips through valueOf.
		out.writeString(type == null ? null : type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			String uri = in.readString();
			String title = in.readString();
			String description = in.readString();
			String type = in.readString();
			// valueOf throws IllegalArgumentException for a name that is not a constant.
			AudioItem item = new AudioItem(uri, title, description, type == null ? null : TrackType.valueOf(type));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size)
		{
			return new AudioItem[size];
		}
	};
}
