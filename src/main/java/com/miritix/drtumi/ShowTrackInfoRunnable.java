package com.miritix.drtumi;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio543521 this$0;
    final AudioItem val$item;

    ShowTrackInfoRunnable(Audio543521 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's name and location, and every track field empty.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.prepareTrackInfoDisplay();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoYear = "";
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Called only after all dialog fields are set, as in Audio543521$17.
        this$0.applyTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
