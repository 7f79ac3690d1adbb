package com.miritix.drtumi;

/**
 * Listener for one item's metadata load, holding the item it was created for.
 */
final class Audio543521$16 implements MetadataFetchTask.LoadListener {
    final Audio543521 this$0;
    final AudioItem val$item;

    Audio543521$16(Audio543521 audio, AudioItem item) {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onLoaded(AudioStoreCursor cursor) {
        // Passes the loaded cursor and the item to the owning Audio543521.
        Audio543521.access$3300(this$0, val$item, cursor);
    }

    @Override
    public final void onStatus(String title, int result) {
        // Keep the title only for result codes -3 and -1.
        if (result == -3 || result == -1) {
            this$0.failedTrackTitle = title;
        }
    }
}
