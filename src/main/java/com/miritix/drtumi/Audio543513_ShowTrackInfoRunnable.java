/*
 * Holds an Audio543513 screen and one AudioItem for showing its track info without reading tags.
 * Only the title and description come from the item. Unlike the file callback, the item's own
 * artist, album and year are neither read nor changed.
 */
package com.miritix.drtumi;

final class Audio543513_ShowTrackInfoRunnable implements Runnable {
    final Audio543513 activity;
    final AudioItem item;
    Audio543513_ShowTrackInfoRunnable(Audio543513 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio543513.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfoState();
        // Unlike the callback with track info, the scroll is reset before the fields are set.
        // Artist, album and year are always cleared here.
        activity.prepareTrackInfoDisplay();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // applyTrackInfo runs only after every field is set, and the showingTrackInfo flag is set
        // before DIALOG_TRACK_INFO opens.
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio543513.DIALOG_TRACK_INFO);
    }
}
