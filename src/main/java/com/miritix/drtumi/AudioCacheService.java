/*
 * Service that downloads remote tracks one at a time on a single worker thread into an audio_cache
 * folder in the app's files. It keeps a record per URI (file name, offline flag, CacheState,
 * position) in a JSON index file in private storage. The records live in the items map: readIndex
 * loads them in onCreate, and writeIndex rewrites them in full after every change. downloads maps
 * each URI to its queued or running task so that cancelDownload can interrupt it. Public methods
 * lock the service, and the worker takes the same lock before it touches any record.
 */
package com.miritix.drtumi;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Downloads tracks into the app's files and keeps a record of them (cached file, offline flag,
 * state, saved position) in an index file. No screen binds or starts it at present.
 * Started with action DOWNLOAD (extras FROM_URI, AUTOPLAY, AUTOPLAY_INTENT) or DELETE (FROM_URI).
 */
public class AudioCacheService extends Service
{
	private static final String ACTION_DOWNLOAD = "com.miritix.drtumi.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.miritix.drtumi.AudioCache.action.DELETE";
	private static final String EXTRA_FROM_URI = "com.miritix.drtumi.extra.FROM_URI";
	private static final String EXTRA_AUTOPLAY = "com.miritix.drtumi.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.miritix.drtumi.extra.AUTOPLAY_INTENT";

	/**
	 * Records by URI. Every change goes through a synchronized method and is followed by
	 * writeIndex.
	 */
	private final Map<String, CacheItem> items = new HashMap<>();
	/**
	 * Futures of queued or running downloads, keyed by URI. An entry leaves when its download
	 * finishes or is cancelled.
	 */
	private final Map<String, Future<?>> downloads = new HashMap<>();
	/**
	 * A single worker, so downloads run one after another in submission order, and a queued task
	 * waits for the one before it.
	 */
	private final ExecutorService downloader = Executors.newSingleThreadExecutor();
	/**
	 * Name of the index file among the app's private files. switchCache changes it.
	 */
	private String indexFile = "audio_cache.dat";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Loads the records before any command arrives. A missing or unreadable index leaves items
		// empty.
		readIndex(indexFile, items);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action does nothing.
		if (intent != null && ACTION_DOWNLOAD.equals(intent.getAction()))
		{
			// Passes force as false, so a track that is already downloaded and still on disk is
			// not fetched again.
			download(intent.getStringExtra(EXTRA_FROM_URI), false, intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
					(PendingIntent) intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
		}
		else if (intent != null && ACTION_DELETE.equals(intent.getAction()))
		{
			deleteCache(intent.getStringExtra(EXTRA_FROM_URI));
		}
		// START_NOT_STICKY: after the system kills the service, it is not restarted to finish
		// pending downloads.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		// shutdownNow discards queued tasks and interrupts the running one, which fetch notices
		// between reads.
		downloader.shutdownNow();
		super.onDestroy();
	}

	/** Uses the given index file from now on: saves the current records, then loads that file's. */
	public synchronized void switchCache(String file)
	{
		// The same name does nothing, so the records in memory are not reloaded.
		if (!file.equals(indexFile))
		{
			// writeIndex writes to indexFile, so saving has to come before indexFile is replaced.
			// Otherwise the old records would be written into the new file or lost.
			writeIndex();
			items.clear();
			indexFile = file;
			readIndex(indexFile, items);
		}
	}

	/** Adds the records of another index file that the current one lacks, then deletes that file. */
	public synchronized void mergeAndDelete(String file)
	{
		// Records already present win: for a URI in both files, the current record is kept and the
		// other file's record is dropped.
		Map<String, CacheItem> other = new HashMap<>();
		readIndex(file, other);
		for (Map.Entry<String, CacheItem> entry : other.entrySet())
		{
			if (!items.containsKey(entry.getKey()))
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
		// Only the other index file is deleted. The track files its records name are left in
		// place.
		deleteFile(file);
		writeIndex();
	}

	/** Full path of a cached file. */
	public String getFilePath(String fileName)
	{
		// Cached tracks live in files-dir/audio_cache. fetch creates that folder on first use.
		return new File(new File(getFilesDir(), "audio_cache"), fileName).getPath();
	}

	/**
	 * Downloads the track in the background unless it is already downloaded (force downloads it
	 * again). With autoPlay the intent is sent once the file is there.
	 */
	public synchronized void download(final String uri, boolean force, final boolean autoPlay, final PendingIntent autoPlayIntent)
	{
		CacheItem item = items.get(uri);
		if (item == null)
		{
			item = new CacheItem();
			// A new URI gets a file name from its hash in hex. For example, a hashCode of 255
			// gives "track_ff", and -1 gives "track_ffffffff".
			item.fileName = "track_" + Integer.toHexString(uri.hashCode());
			items.put(uri, item);
		}
		// Skips the fetch only when the record says DOWNLOADED and the file still exists. A
		// deleted file, or force, downloads the track again.
		if (!force && item.state == CacheItem.CacheState.DOWNLOADED && new File(getFilePath(item.fileName)).exists())
		{
			if (autoPlay)
			{
				// Already on disk, so autoplay fires at once on the caller's thread.
				send(autoPlayIntent);
			}
			return;
		}
		// Cancelling any earlier task first keeps at most one future per URI in downloads.
		cancelDownload(uri);
		item.state = CacheItem.CacheState.QUEUED;
		// QUEUED is saved to the index before the task is submitted.
		writeIndex();
		final CacheItem queued = item;
		downloads.put(uri, downloader.submit(new Runnable()
		{
			@Override
			public void run()
			{
				// The network copy runs outside the lock, so other service calls are not blocked
				// for the length of a download.
				boolean done = fetch(uri, new File(getFilePath(queued.fileName)));
				synchronized (AudioCacheService.this)
				{
					// An interrupted worker must not touch downloads: download may already have
					// put a replacement future under the same URI after cancelling this one.
					if (Thread.currentThread().isInterrupted())
					{
						return; // cancelDownload has already reset the record
					}
					downloads.remove(uri);
					// A failed fetch sets the record back to NONE, and fetch has already deleted
					// the partial file.
					queued.state = done ? CacheItem.CacheState.DOWNLOADED : CacheItem.CacheState.NONE;
					writeIndex();
				}
				// Autoplay is sent outside the lock, and only after a full download.
				if (done && autoPlay)
				{
					send(autoPlayIntent);
				}
			}
		}));
	}

	/** Downloads the track in the background, without playing it. */
	public void queueDownload(String uri)
	{
		download(uri, false, false, null);
	}

	/** Stops a queued or running download of the track. */
	public synchronized void cancelDownload(String uri)
	{
		// Removing the future first makes a second cancel, or a cancel after the download
		// finished, do nothing.
		Future<?> running = downloads.remove(uri);
		if (running != null)
		{
			// cancel(true) interrupts the worker if the task is running, and a task still queued
			// never runs.
			running.cancel(true);
			// A record exists whenever a future does, because download puts the record in items
			// before it submits.
			items.get(uri).state = CacheItem.CacheState.NONE;
			writeIndex();
		}
	}

	/** Saves the playback position (ms) of a recorded track. */
	public synchronized void setItemProgress(String uri, int position)
	{
		CacheItem item = items.get(uri);
		// Positions for URIs without a record are dropped, not added.
		if (item != null)
		{
			item.position = position;
			writeIndex();
		}
	}

	/** Drops the track's record and deletes its file. */
	public synchronized void deleteCache(String uri)
	{
		// Any download of the track is interrupted first, before its record and file are removed.
		cancelDownload(uri);
		CacheItem item = items.remove(uri);
		if (item != null)
		{
			// The result of delete is not checked, so a file that is already missing is no
			// problem.
			new File(getFilePath(item.fileName)).delete();
			writeIndex();
		}
	}

	public synchronized boolean contains(String uri)
	{
		return items.containsKey(uri);
	}

	/** The track's record, null if it has none. */
	public synchronized CacheItem getCacheItem(String uri)
	{
		return items.get(uri);
	}

	/** Marks a recorded track's file as kept for offline use, or not. */
	public synchronized void setItemFlag(String uri, boolean offline)
	{
		CacheItem item = items.get(uri);
		if (item != null)
		{
			item.offline = offline;
			writeIndex();
		}
	}

	/** Sets the state of a recorded track. */
	public synchronized void setState(String uri, CacheItem.CacheState state)
	{
		CacheItem item = items.get(uri);
		if (item != null)
		{
			item.state = state;
			writeIndex();
		}
	}

	/** Copies the uri into the file; false (and no file) if it failed or was cancelled. */
	private static boolean fetch(String uri, File file)
	{
		// Creates the audio_cache folder on first use. The parent is never null, since every
		// caller builds the path with getFilePath.
		file.getParentFile().mkdirs();
		try (InputStream in = new URL(uri).openStream(); OutputStream out = new FileOutputStream(file))
		{
			byte[] buffer = new byte[8192];
			// read blocks until at least one byte arrives or the stream ends with -1, so the loop
			// stops only at end of stream.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				// Checked between chunks, so a cancel takes effect at the next read, not in the
				// middle of one.
				if (Thread.currentThread().isInterrupted())
				{
					// Thrown so that the catch below deletes the partial file exactly as it does
					// for a network error.
					throw new IOException("cancelled");
				}
				out.write(buffer, 0, n);
			}
			return true;
		}
		catch (IOException e)
		{
			// try-with-resources has closed both streams before this catch runs, so the partial
			// file can be deleted. A file left on disk therefore always holds a full download.
			file.delete();
			return false;
		}
	}

	private static void send(PendingIntent intent)
	{
		try
		{
			intent.send();
		}
		catch (PendingIntent.CanceledException e)
		{
			// The receiver is gone: nothing to play.
		}
	}

	private void readIndex(String file, Map<String, CacheItem> into)
	{
		StringBuilder text = new StringBuilder();
		// The whole file is joined into one string. readLine drops the line breaks, which the JSON
		// does not need.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(file), "UTF-8")))
		{
			for (String line; (line = reader.readLine()) != null; )
			{
				text.append(line);
			}
			// The index is one JSON object keyed by URI. Each value holds fileName, offline, state
			// (a CacheState name) and position, as writeIndex writes them.
			JSONObject index = new JSONObject(text.toString());
			for (Iterator<String> uris = index.keys(); uris.hasNext(); )
			{
				String uri = uris.next();
				JSONObject record = index.getJSONObject(uri);
				CacheItem item = new CacheItem();
				item.fileName = record.getString("fileName");
				item.offline = record.getBoolean("offline");
				// An unknown state name makes valueOf throw IllegalArgumentException, which is
				// caught below.
				item.state = CacheItem.CacheState.valueOf(record.getString("state"));
				item.position = record.getInt("position");
				// Records are added one at a time, so a bad record part-way through keeps the
				// records read before it.
				into.put(uri, item);
			}
		}
		catch (FileNotFoundException e)
		{
			// No index yet: no records.
		}
		catch (IOException | JSONException | IllegalArgumentException e)
		{
			// An unreadable index counts as empty.
		}
	}

	private void writeIndex()
	{
		// openFileOutput with MODE_PRIVATE replaces the whole file, so each write saves the full
		// set of records.
		try (OutputStream out = openFileOutput(indexFile, MODE_PRIVATE))
		{
			JSONObject index = new JSONObject();
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				index.put(entry.getKey(), new JSONObject()
						.put("fileName", item.fileName)
						.put("offline", item.offline)
						.put("state", item.state.name())
						.put("position", item.position));
			}
			out.write(index.toString().getBytes("UTF-8"));
		}
		catch (IOException | JSONException e)
		{
			// The records stay in memory; the next change writes them again.
		}
	}
}
