package com.miritix.drtumi;

/**
 * Receives, on the UI thread, the tags read for the track info dialog.
 */
public interface DialogCallback
{
	/** trackInfo is null when nothing could be read. */
	void onTrackInfoLoaded(TrackInfo trackInfo);
}
