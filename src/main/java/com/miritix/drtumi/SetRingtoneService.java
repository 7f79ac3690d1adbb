/*
 * Runs on the IntentService worker thread, one request at a time. onHandleIntent reads the item,
 * asset folder and sound type from the extras. open picks a stream for the item's source, store
 * copies it through copy into the media store, and the returned row becomes the system default for
 * that type. Every request ends in exactly one local broadcast, success or error, so a listener
 * always hears back.
 */
package com.miritix.drtumi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a playlist item the default ringtone, notification sound or alarm sound: copies it into
 * the matching public folder (Ringtones, Notifications, Alarms), registers the copy with the media
 * store and points the system setting at it. Ends with a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService
{
	private static final String EXTRA_AUDIO_ITEM = "com.miritix.drtumi.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.miritix.drtumi.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.miritix.drtumi.SetRingtoneService.RINGTONE_TYPE";
	private static final String EXTRA_ERROR_MESSAGE = "com.miritix.drtumi.SetRingtoneService.ERROR_MESSAGE";
	private static final String ACTION_RINGTONE_SET = "com.miritix.drtumi.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_ERROR = "com.miritix.drtumi.SetRingtoneService.ERROR";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type means the phone ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		Intent result;
		// The stream is closed on both paths; an exception thrown while opening it, a null item
		// included, lands in the same catch.
		try (InputStream in = open(item, folder))
		{
			// The copy is named after the last path segment of the item's URI, e.g. a path ending
			// in a.mp3 gives a.mp3, and that extension decides the MIME type.
			Uri sound = store(in, Uri.parse(item.uri).getLastPathSegment(), item.title, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			result = new Intent(ACTION_RINGTONE_SET);
		}
		catch (IOException | RuntimeException e)
		{
			// String.valueOf(e) gives the exception's class and message as the error text.
			result = new Intent(ACTION_ERROR).putExtra(EXTRA_ERROR_MESSAGE, String.valueOf(e));
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/** The item's sound: an asset (under the playlist's folder when set), a remote file or a local file. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		if (item.isAsset())
		{
			// A null or empty folder means the asset sits at the root; e.g. folder "sounds" and
			// uri "x.mp3" give "sounds/x.mp3".
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		if (item.isRemote())
		{
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri);
	}

	/**
	 * Copies the sound into the public folder of its type and returns its media store row, marked
	 * as a sound of that type. From Android 10 on the media store makes the file; before, the
	 * file is written directly and then registered.
	 */
	private Uri store(InputStream in, String name, String title, int type) throws IOException
	{
		// Any type other than notification or alarm, unknown values included, goes to Ringtones.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		// guessContentTypeFromName returns null for an extension it does not know, leaving the
		// MIME column null.
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// For the three known types exactly one flag is true, and the row is never marked as
		// music.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		if (Build.VERSION.SDK_INT >= 29)
		{
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
			// IS_PENDING 1 keeps the new row hidden from other apps while its bytes are written.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri row = resolver.insert(table, values);
			try (OutputStream out = resolver.openOutputStream(row))
			{
				copy(in, out);
			}
			// values is cleared so the update changes only IS_PENDING.
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(row, values, null, null);
			return row;
		}
		File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
		// A copy made before is replaced, with its row.
		resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		// The public folder may not exist yet; mkdirs creates it and its parents.
		file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(file))
		{
			copy(in, out);
		}
		// Before Android 10 the row is tied to the file by its absolute path in DATA.
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		return resolver.insert(table, values);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		// Copies in 8 KB chunks until read returns -1; the callers close both streams.
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, n);
		}
	}
}
