package com.miritix.drtumi;

final class Audio543513_UrlTrackInfoCallback implements UrlMetadataTask.LoadListener {
    final Audio543513 owner;
    final AudioItem item;
    Audio543513_UrlTrackInfoCallback(Audio543513 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the page; any other code leaves lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1) owner.lastBadHtml = item.uri;
    }
}
