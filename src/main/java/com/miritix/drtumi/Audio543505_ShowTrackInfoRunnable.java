/*
 * Holds an Audio543505 screen and one AudioItem. run uses no TrackInfo, so infoArtist, infoAlbum,
 * infoYear and infoShoutcast always come out empty. applyTrackInfo and the showingTrackInfo flag
 * follow the field writes and come before the INFO_DIALOG_ID dialog opens.
 */
package com.miritix.drtumi;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Audio543505_ShowTrackInfoRunnable implements Runnable
{
	final Audio543505 activity;
	final AudioItem item;
	
	Audio543505_ShowTrackInfoRunnable(Audio543505 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(Audio543505.GETTING_INFO_DIALOG_ID);
		activity.resetTrackInfoState();
		// Here this runs before the fields are filled, unlike the track info callback.
		activity.prepareTrackInfoDisplay();

		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoYear = "";
		activity.infoShoutcast = "";
		activity.infoDescription = item.description;			
		activity.applyTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio543505.INFO_DIALOG_ID);				
	}
}
