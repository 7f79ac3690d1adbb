/*
 * Parcelable track entry passed between the screens and the service. type and uri say where the
 * track plays from, title and description come from the playlist, and artist, album and year can
 * be filled in later. writeToParcel and CREATOR must use the same field order, with type written
 * as its enum name. isSameTrack compares only the playlist-given fields, and the type predicates
 * group the TrackType values for the player.
 */
package com.miritix.drtumi;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it plays from ({@link #type}, {@link #uri}) and what the screens
 * show of it.
 */
public class AudioItem implements Parcelable
{
	/** Where a track plays from; the names are the {@code *_track_types} strings in upper case. */
	public enum TrackType
	{
		ASSET, FILE, URL, STREAM, PODCAST;

		/** The type named by a {@code *_track_types} string such as "asset" or "podcast". */
		static TrackType fromName(String name)
		{
			// Trims and upper-cases with Locale.ROOT, so " Podcast " gives PODCAST in any device
			// locale. An unknown name makes valueOf throw IllegalArgumentException.
			return valueOf(name.trim().toUpperCase(Locale.ROOT));
		}

		/** True for a live stream, whose length is unknown and whose host has a status page. */
		public boolean isLiveStream()
		{
			return this == STREAM;
		}
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
	{
		@Override
		public AudioItem createFromParcel(Parcel in)
		{
			// type is read first, matching writeToParcel, and a null name stands for a null type.
			String type = in.readString();
			// Java evaluates arguments left to right, so the three reads take uri, title and
			// description in the order they were written.
			AudioItem item = new AudioItem(type == null ? null : TrackType.valueOf(type), in.readString(), in.readString(), in.readString());
			// artist, album and year follow in the order writeToParcel wrote them.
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

	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String title;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public String description;
	public TrackType type;

	public AudioItem(TrackType type, String uri, String title, String description)
	{
		this.type = type;
		this.uri = uri;
		this.title = title;
		this.description = description;
	}

	/** The shared "no item", which is not the same track as any real item. */
	public static AudioItem empty()
	{
		return EMPTY;
	}

	/** True when both are items of the same track; false when either is null. */
	public static boolean areSameTrack(AudioItem a, AudioItem b)
	{
		// Only a needs a null check here, because isSameTrack itself rejects a null b.
		return a != null && a.isSameTrack(b);
	}

	/**
	 * True when other plays the same entry: same type, uri, title and description. Artist, album
	 * and year are left out, as they are filled in later from the track's tags.
	 */
	public boolean isSameTrack(AudioItem other)
	{
		// TextUtils.equals treats two nulls as equal, so items that both have a null uri, title or
		// description still match.
		return other != null && type == other.type && TextUtils.equals(uri, other.uri)
				&& TextUtils.equals(title, other.title) && TextUtils.equals(description, other.description);
	}

	/** True for a bundled asset, opened under the playlist's folder. */
	public boolean isAsset()
	{
		return type == TrackType.ASSET;
	}

	/** True when the uri is an http(s) address: plain URL, live stream or podcast. */
	public boolean isRemote()
	{
		return type == TrackType.URL || type == TrackType.STREAM || type == TrackType.PODCAST;
	}

	/** True when the track is a remote file that can be downloaded whole. */
	public boolean isDownloadable()
	{
		return type == TrackType.URL;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Must stay in step with createFromParcel: type, uri, title and description, then artist,
		// album and year.
		out.writeString(type == null ? null : type.name());
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
