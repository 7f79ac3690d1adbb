package com.miritix.drtumi;

import android.widget.Toast;

final class ClearTrackInfoRunnable implements Runnable {
    final Audio543521 this$0;

    ClearTrackInfoRunnable(Audio543521 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a message in place of the track info dialog.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
