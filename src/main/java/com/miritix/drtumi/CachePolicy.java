/*
 * Holds fixed answers to the two cache questions. Both always return false, so keeping files and
 * auto-download both stay off.
 */
package com.miritix.drtumi;

/**
 * Cache settings. The app has no settings screen for the cache, so both are off.
 */
public final class CachePolicy
{
	private CachePolicy()
	{
	}

	/** Whether downloaded files are kept for offline use. */
	public static boolean isKeepCachedFilesEnabled()
	{
		return false;
	}

	/** Whether queued tracks download by themselves. */
	public static boolean isAutoDownloadEnabled()
	{
		return false;
	}
}
