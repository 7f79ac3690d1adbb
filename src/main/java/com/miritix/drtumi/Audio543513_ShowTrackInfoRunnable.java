package com.miritix.drtumi;

final class Audio543513_ShowTrackInfoRunnable implements Runnable {
    final Audio543513 owner;
    final AudioItem item;
    Audio543513_ShowTrackInfoRunnable(Audio543513 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Unlike the callback with track info, the timer is restarted before the fields change.
        // Artist, album and year are always cleared here.
        owner.prepareTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
