/*
 * Callback for one Audio543505 item whose tags were read. It copies the TrackInfo's artist, album
 * and year, together with the item's own title and description, into the screen's info fields, and
 * then opens the dialog with id INFO_DIALOG_ID.
 */
package com.miritix.drtumi;

/**
 * Fills in and shows the track info dialog once track info arrives for the item.
 */
final class Audio543505_FileTrackInfoCallback implements DialogCallback
{
	final Audio543505 activity;
	final AudioItem item;
	
	Audio543505_FileTrackInfoCallback(Audio543505 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is closed before dialog 2 is shown.
		activity.removeDialog(Audio543505.GETTING_INFO_DIALOG_ID);
		activity.resetTrackInfoState();
		
		activity.infoTitle = item.title;
		// With no track info, artist, album and year become empty strings rather than null.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoYear = "";
		}
		// Always emptied on this path, since only file tags are read here.
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;			
		// applyTrackInfo runs only once all six info fields hold this item's values, so it never
		// sees a mix of old and new values.
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;

		// Runs after the fields are filled and the flag is set, then dialog 2 opens.
		activity.prepareTrackInfoDisplay();
		activity.showDialog(Audio543505.INFO_DIALOG_ID);				
	}
}
