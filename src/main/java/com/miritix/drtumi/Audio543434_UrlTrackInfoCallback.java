/*
 * Listener for one item's URL metadata lookup. onLoaded passes the ShoutcastInfo and the item to
 * the screen's showTrackInfo. onError shows nothing and at most records the item's URI in the
 * screen's lastBadUrl.
 */
package com.miritix.drtumi;

/**
 * Forwards loaded stream metadata for this item to the activity.
 */
final class Audio543434_UrlTrackInfoCallback implements UrlMetadataTask.LoadListener
{
	final Audio543434 activity;
	final AudioItem item;
	
	Audio543434_UrlTrackInfoCallback(Audio543434 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo)
	{
		activity.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// Only error codes BAD_PAGE and NO_STATUS_PAGE keep the stream URI, in lastBadUrl. Other errors are dropped.
		if (errorCode == UrlMetadataTask.BAD_PAGE || errorCode == UrlMetadataTask.NO_STATUS_PAGE)
		{
			activity.lastBadUrl = item.uri;
		}
	}
}
