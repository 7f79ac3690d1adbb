/*
 * A plain mutable record with public fields and no logic. A new item is not offline, has no file
 * name, is in state NONE and has position 0.
 */
package com.miritix.drtumi;

/**
 * What the audio cache knows about one track: its cached file, whether it is kept for offline use,
 * its download or playback state and the saved playback position.
 */
public class CacheItem
{
	public enum CacheState
	{
		NONE, QUEUED, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean offline;
	public String fileName;
	public CacheState state = CacheState.NONE;
	public int position;
}
