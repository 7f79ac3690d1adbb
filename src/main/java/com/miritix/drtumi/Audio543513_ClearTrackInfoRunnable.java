package com.miritix.drtumi;

import android.widget.Toast;

final class Audio543513_ClearTrackInfoRunnable implements Runnable {
    final Audio543513 owner;
    Audio543513_ClearTrackInfoRunnable(Audio543513 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Only dismisses dialog 3; the track info fields and showingTrackInfo are left unchanged.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
