/*
 * Runs SetRingtoneService's handler once for the bundled chime.wav with the notification type. It
 * then checks that the default notification sound points at a media-store row marked as a
 * notification, in a folder named Notifications, and that the bytes written match the asset
 * exactly.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	@Test
	public void makesAnAssetTheNotificationSound() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		ContentResolver resolver = context.getContentResolver();
		// The copy's bytes are caught here: the media store's file streams cannot be closed on
		// this JVM without --add-opens java.base/java.io. The store's first row is row 1.
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Id 1 is the row the service's insert creates, so its output stream is captured.
		shadowOf(resolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), copy);
		AudioItem item = new AudioItem(AudioItem.TrackType.ASSET, "chime.wav", "Chime", null);
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.miritix.drtumi.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);

		// onHandleIntent is called directly on the created service, so the work is done when it
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);

		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = resolver.query(sound, new String[] { MediaStore.MediaColumns.DATA,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION }, null, null, null))
		{
			assertTrue(row.moveToFirst());
			// Column 0 is the DATA path, whose parent folder must be Notifications; column 1 is
			// IS_NOTIFICATION, which must be 1.
			assertEquals("Notifications", new File(row.getString(0)).getParentFile().getName());
			assertEquals(1, row.getInt(1));
		}
		try (InputStream asset = context.getAssets().open("chime.wav"))
		{
			assertArrayEquals(asset.readAllBytes(), copy.toByteArray());
		}
	}
}
