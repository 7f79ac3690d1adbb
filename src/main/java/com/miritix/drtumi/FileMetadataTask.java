/*
 * An AsyncTask whose doInBackground opens params[0] with MediaMetadataRetriever, builds a
 * TrackInfo and always releases the retriever. onPostExecute then hands that result, or null on
 * any failure, to the callback.
 */
package com.miritix.drtumi;

import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the tags of an audio file by its path and hands them to a DialogCallback on the UI
 * thread.
 */
public class FileMetadataTask extends MetadataTask<String, TrackInfo>
{
	private final DialogCallback callback;

	public FileMetadataTask(DialogCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			retriever.setDataSource(params[0]);
			return TrackInfo.from(retriever);
		}
		catch (RuntimeException e)
		{
			// Any RuntimeException becomes the null result, including a bad path in setDataSource
			// or an empty params array.
			return null;
		}
		finally
		{
			try
			{
				retriever.release();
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
