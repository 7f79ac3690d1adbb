/*
 * Ties one metadata fetch to an item on Audio543521: a loaded result goes to showTrackInfo with
 * that item, and a status page that is missing or unreadable records the item's URI in lastBadUrl.
 */
package com.miritix.drtumi;

/**
 * Listener for one item's metadata load, holding the item it was created for.
 */
final class UrlTrackInfoCallback implements UrlMetadataTask.LoadListener {
    final Audio543521 activity;
    final AudioItem item;

    UrlTrackInfoCallback(Audio543521 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo shoutcastInfo) {
        // Passes the loaded Shoutcast info and the item to the owning Audio543521.
        activity.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String errorMessage, int errorCode) {
        // A bad or missing status page keeps the item's URI in lastBadUrl; the message is dropped.
        if (errorCode == UrlMetadataTask.BAD_PAGE || errorCode == UrlMetadataTask.NO_STATUS_PAGE) {
            // Runs before onLoaded, so lastBadUrl is already set when showTrackInfo gets the empty
            // info; IO errors leave it unchanged.
            activity.lastBadUrl = item.uri;
        }
    }
}
