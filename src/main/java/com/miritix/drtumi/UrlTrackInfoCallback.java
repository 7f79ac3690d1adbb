package com.miritix.drtumi;

/**
 * Listener for one item's metadata load, holding the item it was created for.
 */
final class UrlTrackInfoCallback implements UrlMetadataTask.LoadListener {
    final Audio543521 this$0;
    final AudioItem val$item;

    UrlTrackInfoCallback(Audio543521 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(ShoutcastInfo cursor) {
        // Passes the loaded cursor and the item to the owning Audio543521.
        this$0.showTrackInfo(val$item, cursor);
    }

    @Override
    public final void onError(String title, int result) {
        // Keep the title only for result codes -3 and -1.
        if (result == -3 || result == -1) {
            this$0.lastHtml = val$item.uri;
        }
    }
}
