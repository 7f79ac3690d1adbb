/*
 * A Runnable tied to one Audio543521 screen that ends a failed track info lookup. It touches a
 * dialog and shows a toast, so it has to run on the UI thread.
 */
package com.miritix.drtumi;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio543521 activity;

    ClearTrackInfoRunnable(Audio543521 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a message in place of the track info dialog.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
