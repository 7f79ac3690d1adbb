/*
 * Drives AudioService through a two-track playlist with Robolectric's fake media player and the
 * main looper's fake clock. It plays the first track, pauses, resumes and lets both tracks run
 * out. Along the way it checks the now-playing text, the service and playlist states, and the
 * STATE_CHANGED broadcasts in order.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	private final List<String> states = new ArrayList<String>();

	private void idle(long ms)
	{
		// Advances the main looper's clock and runs every task due within ms; playback moves on
		// only through these calls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void playsPausesMovesOnAndStopsAtTheEnd()
	{
		// Every track lasts 1 s and takes 10 ms to prepare.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 10));
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		// As the screens listen: with the default category.
		IntentFilter filter = new IntentFilter("com.miritix.drtumi.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				states.add(intent.getStringExtra("com.miritix.drtumi.extra.STATE"));
			}
		}, filter);
		Playlist playlist = new Playlist.PlaylistExpander("test", "test").addTracks(new String[] { "/music/a.mp3", "/music/b.mp3" },
				new String[] { "A", "B" }, new String[] { "", "" }, new String[] { "file", "file" }).build();
		service.setPlaylist(playlist);

		controller.withIntent(new Intent(service.getPlayAction()).putExtra("com.miritix.drtumi.extra.TRACK_INDEX", 0)).startCommand(0, 1);
		// 10 ms of preparing plus about 290 ms of track A playing.
		idle(300);
		assertEquals("A", service.getNowPlayingText());
		assertEquals(AudioService.PlaybackState.Playing, service.getState());

		controller.withIntent(new Intent(service.getPauseAction())).startCommand(0, 2);
		// Read right after pausing; two idle seconds must not move it.
		int pausedAt = service.getCurrentPosition();
		idle(2000);
		assertEquals(pausedAt, service.getCurrentPosition());

		// A play with no track index resumes A at about 290 ms. Its last ~710 ms run out within
		// the 800, then B prepares in 10 ms and plays.
		controller.withIntent(new Intent(service.getPlayAction())).startCommand(0, 3);
		idle(800);
		assertEquals("B", service.getNowPlayingText());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

		// B needs about 920 ms more to end, which fits in 1100; with no track after B the service
		// stops.
		idle(1100);
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
		// Preparing and Playing for A, Paused, Playing on resume, Preparing and Playing for B,
		// then Stopped at the end.
		assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "Preparing", "Playing", "Stopped"), states);
		assertEquals(AudioService.PlaybackState.Stopped, playlist.playerState);
		controller.destroy();
	}
}
