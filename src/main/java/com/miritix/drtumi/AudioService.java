package com.miritix.drtumi;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so the playlist model compiles; the service helper's AudioService replaces this file.
 */
public class AudioService extends Service
{
	/** Playback states; a playlist records the last one in {@link Playlist#playerState}. */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
