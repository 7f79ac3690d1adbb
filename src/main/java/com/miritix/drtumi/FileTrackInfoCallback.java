package com.miritix.drtumi;

final class Audio543521$17 implements DialogCallback {
    final Audio543521 this$0;
    final AudioItem val$item;

    Audio543521$17(Audio543521 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, so both are never open together.
        this$0.removeDialog(3);
        Audio543521.access$5300(this$0);
        this$0.dialogItemName = val$item.name;
        if (trackInfo != null) {
            this$0.dialogTrackTitle = trackInfo.title;
            this$0.dialogTrackArtist = trackInfo.artist;
            this$0.dialogTrackAlbum = trackInfo.album;
        } else {
            this$0.dialogTrackTitle = "";
            this$0.dialogTrackArtist = "";
            this$0.dialogTrackAlbum = "";
        }
        // The comment is always cleared; TrackInfo supplies none here.
        this$0.dialogTrackComment = "";
        this$0.dialogItemLocation = val$item.location;
        // Called only after all dialog fields are set.
        Audio543521.access$5100(this$0);
        this$0.showingTrackInfo = true;
        Audio543521.access$5500(this$0);
        this$0.showDialog(2);
    }
}
