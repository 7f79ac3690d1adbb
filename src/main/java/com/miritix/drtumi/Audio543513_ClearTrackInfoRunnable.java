/*
 * Holds the Audio543513 screen for the failure path of a track info lookup. run closes the
 * getting-track-info dialog and shows a long toast, so it must run on the main thread.
 */
package com.miritix.drtumi;

import android.widget.Toast;

final class Audio543513_ClearTrackInfoRunnable implements Runnable {
    final Audio543513 activity;
    Audio543513_ClearTrackInfoRunnable(Audio543513 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3; the track info fields and showingTrackInfo are left unchanged.
        activity.removeDialog(Audio543513.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
