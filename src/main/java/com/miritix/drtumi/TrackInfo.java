/*
 * Reads three tags from a MediaMetadataRetriever already set to a source, each null when that tag
 * is missing.
 */
package com.miritix.drtumi;

import android.media.MediaMetadataRetriever;

/**
 * Artist, album and year tags of an audio asset or file.
 */
public class TrackInfo
{
	public String artist;
	public String album;
	public String year;

	/** The tags the retriever holds, or null when it holds none of the three. */
	static TrackInfo from(MediaMetadataRetriever retriever)
	{
		TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// E.g. only a year tag gives an object whose artist and album are null; no tags at all
		// give null.
		return info.artist == null && info.album == null && info.year == null ? null : info;
	}
}
