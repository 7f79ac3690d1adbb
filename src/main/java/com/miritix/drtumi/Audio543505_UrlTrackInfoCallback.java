/*
 * Listener for one Audio543505 item's URL metadata lookup. onLoaded passes the ShoutcastInfo and
 * the item to the screen's showTrackInfo. onError shows nothing and at most records the item's URI
 * in the screen's lastBadUrl.
 */
package com.miritix.drtumi;

/**
 * Forwards loaded stream metadata for this item to the activity.
 */
final class Audio543505_UrlTrackInfoCallback implements UrlMetadataTask.LoadListener
{
	final Audio543505 activity;
	final AudioItem item;
	
	Audio543505_UrlTrackInfoCallback(Audio543505 activity, AudioItem item)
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
		// Only error codes -3 and -1 keep the stream URI, in lastBadUrl. Other errors are dropped.
		if (errorCode == UrlMetadataTask.BAD_PAGE || errorCode == UrlMetadataTask.NO_STATUS_PAGE)
		{
			activity.lastBadUrl = item.uri;
		}
	}
}
