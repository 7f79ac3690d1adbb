/*
 * Carries the parsed numbers and song title of one status page, in the page's order; the
 * constructor is package-private, so only code in this package builds them.
 */
package com.miritix.drtumi;

/**
 * The seven values of a Shoutcast v1 status page (7.html) of a live stream's server.
 */
public class ShoutcastInfo
{
	/**
	 * All zeros and an empty title; empty() hands out this same object on every call.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	private final String songTitle;

	ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one shared "nothing could be read" instance. */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	/** The song now playing; "" when none. */
	public String getSongTitle()
	{
		return songTitle;
	}
}
