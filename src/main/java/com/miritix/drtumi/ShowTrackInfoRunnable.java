package com.miritix.drtumi;

final class Audio543521$18 implements Runnable {
    final Audio543521 this$0;
    final AudioItem val$item;

    Audio543521$18(Audio543521 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's name and location, and every track field empty.
        this$0.removeDialog(3);
        Audio543521.access$5300(this$0);
        Audio543521.access$5500(this$0);
        this$0.dialogItemName = val$item.name;
        this$0.dialogTrackTitle = "";
        this$0.dialogTrackArtist = "";
        this$0.dialogTrackAlbum = "";
        this$0.dialogTrackComment = "";
        this$0.dialogItemLocation = val$item.location;
        // Called only after all dialog fields are set, as in Audio543521$17.
        Audio543521.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
