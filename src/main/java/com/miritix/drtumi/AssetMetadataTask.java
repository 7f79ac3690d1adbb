/*
 * Background task that reads the tags of a bundled asset. doInBackground points a
 * MediaMetadataRetriever at the descriptor's byte range, builds a TrackInfo from it, and in every
 * case releases the retriever and closes the descriptor. onPostExecute hands the result to the
 * callback on the UI thread, and that result is null when reading failed.
 */
package com.miritix.drtumi;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of a bundled audio asset and hands them to a DialogCallback on the UI thread.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo>
{
	private final DialogCallback callback;

	public AssetMetadataTask(DialogCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick out the asset's bytes inside the package file that the
			// descriptor refers to.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.from(retriever);
		}
		catch (RuntimeException e)
		{
			// A source that cannot be read makes setDataSource throw, and null tells the callback
			// there are no tags.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
				afd.close();
			}
			catch (IOException e)
			{
				// Nothing left to free.
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onTrackInfoLoaded(info);
	}
}
