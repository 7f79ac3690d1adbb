package com.miritix.drtumi;

final class FileTrackInfoCallback implements DialogCallback {
    final Audio543521 this$0;
    final AudioItem val$item;

    FileTrackInfoCallback(Audio543521 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        if (trackInfo != null) {
            this$0.trackInfoYear = trackInfo.year;
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
        } else {
            this$0.trackInfoYear = "";
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
        }
        // The comment is always cleared; TrackInfo supplies none here.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Called only after all dialog fields are set.
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDisplay();
        this$0.showDialog(2);
    }
}
