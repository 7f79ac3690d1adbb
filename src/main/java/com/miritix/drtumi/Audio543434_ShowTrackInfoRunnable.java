/*
 * Holds an Audio543434 screen and one AudioItem. run uses no TrackInfo, so artist, album, year and
 * shoutcast always come out empty. applyTrackInfo and the showingTrackInfo flag follow the field
 * writes and come before showDialog(2).
 */
package com.miritix.drtumi;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio543434_ShowTrackInfoRunnable implements Runnable
{
	final Audio543434 activity;
	final AudioItem item;
	
	Audio543434_ShowTrackInfoRunnable(Audio543434 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		// Here this runs before the fields are filled, unlike the track info callback.
		activity.prepareTrackInfoDisplay();

		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;			
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);				
	}
}
