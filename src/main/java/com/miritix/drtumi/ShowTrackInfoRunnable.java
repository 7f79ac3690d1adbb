/*
 * Runs on Audio543521 to show track info for an item without reading any tags: it clears dialog 3,
 * resets and prepares the activity's track-info state, fills the fields from the item alone, then
 * shows dialog 2.
 */
package com.miritix.drtumi;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio543521 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio543521 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, and every track field empty.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.prepareTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoYear = "";
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after all dialog fields are set, as in FileTrackInfoCallback.
        activity.applyTrackInfo();
        // Set before showDialog(2), which builds the dialog at once, so the flag already holds
        // while the dialog is created.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
