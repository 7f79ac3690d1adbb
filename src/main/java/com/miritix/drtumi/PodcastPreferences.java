/*
 * Answers the podcast player type, always STREAM whatever the context holds.
 */
package com.miritix.drtumi;

import android.content.Context;

/**
 * Podcast playback settings.
 */
public final class PodcastPreferences
{
	/**
	 * The player type; streaming is the only one, and nothing stores another.
	 */
	public static PlayerType getPlayerType(Context context)
	{
		return PlayerType.STREAM;
	}
}
