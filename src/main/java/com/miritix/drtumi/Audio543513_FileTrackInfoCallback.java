package com.miritix.drtumi;

final class Audio543513_FileTrackInfoCallback implements DialogCallback {
    final Audio543513 owner;
    final AudioItem item;
    Audio543513_FileTrackInfoCallback(Audio543513 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown, and the timer is stopped here and set
        // again after the fields change.
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
            // Kept on the item too, so that buildListeningText names them in later shares.
            item.album = trackInfo.album;
            item.artist = trackInfo.artist;
            item.year = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDisplay();
        owner.showDialog(2);
    }
}
