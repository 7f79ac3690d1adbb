/*
 * Callback for one Audio543513 item whose tags were read. It copies the TrackInfo, or empty
 * strings when it is null, into the screen's trackInfo fields next to the item's title and
 * description. Unlike the other screens' callbacks, it also writes artist, album and year back
 * onto the AudioItem itself.
 */
package com.miritix.drtumi;

final class Audio543513_FileTrackInfoCallback implements DialogCallback {
    final Audio543513 activity;
    final AudioItem item;
    Audio543513_FileTrackInfoCallback(Audio543513 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. The pending fetch is cleared here, and the
        // scroll is reset after the fields are set.
        activity.removeDialog(Audio543513.DIALOG_GETTING_TRACK_INFO);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
            // Kept on the item too, so that buildListeningText names them in later shares.
            item.album = trackInfo.album;
            item.artist = trackInfo.artist;
            // The item is written only when tags arrived, so a failed read keeps whatever values
            // the item already held.
            item.year = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always emptied on this path, since only file tags are read here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // applyTrackInfo runs only once all six fields hold this item's values.
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDisplay();
        activity.showDialog(Audio543513.DIALOG_TRACK_INFO);
    }
}
