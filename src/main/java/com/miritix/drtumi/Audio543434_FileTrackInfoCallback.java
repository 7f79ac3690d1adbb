/*
 * Callback for one Audio543434 item whose tags were read. It copies the TrackInfo's artist, album
 * and year, together with the item's own title and description, into the screen's trackInfo
 * fields, and then opens dialog 2 with them.
 */
package com.miritix.drtumi;

/**
 * Fills in and shows the track info dialog once track info arrives for the item.
 */
final class Audio543434_FileTrackInfoCallback implements DialogCallback
{
	final Audio543434 activity;
	final AudioItem item;
	
	Audio543434_FileTrackInfoCallback(Audio543434 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfoState();
		
		activity.trackInfoTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackInfo != null)
		{
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Always emptied on this path, since only file tags are read here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;			
		// applyTrackInfo runs only once all six fields hold this item's values, so it never sees a
		// mix of old and new values.
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;

		// Runs after the fields are filled and the flag is set, then dialog 2 opens.
		activity.prepareTrackInfoDisplay();
		activity.showDialog(2);				
	}
}
