/*
 * Holds the Audio543505 screen. run closes the dialog with id GETTING_INFO_DIALOG_ID and shows the
 * unable_to_get_track_info toast, so it must run on the main thread.
 */
package com.miritix.drtumi;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast.
 */
final class Audio543505_ClearTrackInfoRunnable implements Runnable
{
	final Audio543505 activity;
	
	Audio543505_ClearTrackInfoRunnable(Audio543505 activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(Audio543505.GETTING_INFO_DIALOG_ID);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
