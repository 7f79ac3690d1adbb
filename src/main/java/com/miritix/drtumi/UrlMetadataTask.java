/*
 * Fetches a stream server's status page in the background. doInBackground builds the page URL from
 * the stream's host and port, reads at most 4096 chars and parses them; any failure goes through
 * fail, which records a message and code and returns the empty info. onPostExecute then reports
 * the error when a code was recorded and always reports the info, so a listener gets onError first
 * and onLoaded exactly once.
 */
package com.miritix.drtumi;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the Shoutcast v1 status page (7.html) of a live stream's server and hands its seven
 * values to a LoadListener on the UI thread.
 */
public class UrlMetadataTask extends MetadataTask<String, ShoutcastInfo>
{
	/** Error code: the stream's host has no status page. */
	static final int NO_STATUS_PAGE = -1;
	/** Error code: reading the page failed. */
	static final int IO_ERROR = -2;
	/** Error code: the page is not in the seven-value form. */
	static final int BAD_PAGE = -3;

	/** Receives the result of one fetch, on the UI thread. */
	public interface LoadListener
	{
		/** Called once per fetch; info is ShoutcastInfo.empty() when nothing could be read. */
		void onLoaded(ShoutcastInfo info);

		/** Called before onLoaded when the fetch failed. */
		void onError(String message, int errorCode);
	}

	private final LoadListener listener;
	private String errorMessage;
	/**
	 * Stays 0 unless fail ran; onPostExecute uses it to tell a failed fetch from a good one.
	 */
	private int errorCode;

	public UrlMetadataTask(LoadListener listener)
	{
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... params)
	{
		try
		{
			URL stream = new URL(params[0]);
			// Keeps only host and port, always over http; a stream URL without a port gives -1,
			// which the URL constructor takes as the default http port.
			URL statusPage = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
			try
			{
				// A Shoutcast v1 server answers 7.html with the stream itself unless the client
				// looks like a browser.
				connection.setRequestProperty("User-Agent", "Mozilla/5.0");
				// Ten-second limits on connecting and on each read make a silent server fail with
				// an IOException instead of blocking the task.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				int response = connection.getResponseCode();
				// A 404 gets its own code, NO_STATUS_PAGE, so it can be told apart from other HTTP
				// errors.
				if (response == HttpURLConnection.HTTP_NOT_FOUND)
				{
					return fail(statusPage + " not found", NO_STATUS_PAGE);
				}
				if (response != HttpURLConnection.HTTP_OK)
				{
					return fail(statusPage + ": HTTP " + response, IO_ERROR);
				}
				ShoutcastInfo info = parse(read(connection));
				return info != null ? info : fail(statusPage + " is not a status page", BAD_PAGE);
			}
			finally
			{
				// Runs on every return, the early fail returns included.
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			return fail(String.valueOf(e), IO_ERROR);
		}
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info)
	{
		if (errorCode != 0)
		{
			listener.onError(errorMessage, errorCode);
		}
		listener.onLoaded(info);
	}

	private ShoutcastInfo fail(String message, int code)
	{
		errorMessage = message;
		errorCode = code;
		return ShoutcastInfo.empty();
	}

	/** The start of the page: a status page is a few dozen bytes, a wrong answer may be a stream. */
	private static String read(HttpURLConnection connection) throws IOException
	{
		char[] buffer = new char[4096];
		int length = 0;
		try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8"))
		{
			int n;
			// Loops because one read may return fewer chars than asked, and stops at 4096 chars
			// even if the server keeps sending.
			while (length < buffer.length && (n = reader.read(buffer, length, buffer.length - length)) != -1)
			{
				length += n;
			}
		}
		return new String(buffer, 0, length);
	}

	/**
	 * The values of "CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE" inside the page's tags,
	 * or null when the page is not in that form. The song title is all after the sixth comma.
	 */
	static ShoutcastInfo parse(String page)
	{
		// E.g. "<html><body>5,1,10,100,3,128,Band - Song, Live</body></html>" loses its tags and
		// splits into at most seven parts: 5 current listeners, bitrate 128, title "Band - Song,
		// Live" with its comma kept.
		String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (values.length != 7)
		{
			return null;
		}
		int[] numbers = new int[6];
		try
		{
			for (int i = 0; i < 6; i++)
			{
				// Any non-number among the first six, an empty part included, rejects the whole
				// page.
				numbers[i] = Integer.parseInt(values[i].trim());
			}
		}
		catch (NumberFormatException e)
		{
			return null;
		}
		return new ShoutcastInfo(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], values[6]);
	}
}
