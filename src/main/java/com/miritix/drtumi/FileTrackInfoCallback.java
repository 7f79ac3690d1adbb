/*
 * Fills the Audio543521 track info fields from one AudioItem and the tags read for it, then opens
 * dialog 2. Title and description come from the item; year, artist and album come from the tags,
 * or are empty when none were read. The steps run in a fixed order: reset, fill, apply, flag,
 * prepare, show.
 */
package com.miritix.drtumi;

final class FileTrackInfoCallback implements DialogCallback {
    final Audio543521 activity;
    final AudioItem item;

    FileTrackInfoCallback(Audio543521 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        activity.removeDialog(3);
        // Resets first, so no value from a previously shown track is left behind.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoYear = trackInfo.year;
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
        } else {
            activity.trackInfoYear = "";
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
        }
        // The Shoutcast text is always cleared; TrackInfo supplies none here.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // Called only after all dialog fields are set.
        activity.applyTrackInfo();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDisplay();
        activity.showDialog(2);
    }
}
