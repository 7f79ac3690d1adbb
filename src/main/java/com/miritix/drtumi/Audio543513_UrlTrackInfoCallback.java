/*
 * Listener for one Audio543513 item's URL metadata lookup. onLoaded forwards the ShoutcastInfo and
 * the item to the screen's showTrackInfo. onError only possibly records the item's URI.
 */
package com.miritix.drtumi;

final class Audio543513_UrlTrackInfoCallback implements UrlMetadataTask.LoadListener {
    final Audio543513 activity;
    final AudioItem item;
    Audio543513_UrlTrackInfoCallback(Audio543513 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // Only BAD_PAGE and NO_STATUS_PAGE store the item's URI; any other code leaves lastBadUrl unchanged.
        if (errorCode == UrlMetadataTask.BAD_PAGE || errorCode == UrlMetadataTask.NO_STATUS_PAGE) activity.lastBadUrl = item.uri;
    }
}
