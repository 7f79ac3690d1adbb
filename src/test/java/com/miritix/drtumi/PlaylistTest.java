/*
 * Checks Playlist under Robolectric: how the cursor moves under each repeat mode, that shuffling
 * keeps the current item, that a playlist saved through PlaylistLoader loads back with its order,
 * modes, tags and timestamp, and that a missing file throws. It also checks that PlaylistExpander
 * turns a podcast entry into the feed's episodes served by a local StreamServer, and that a
 * cancelled expander adds nothing. Each test builds its own playlists, so the tests share nothing
 * but the application context.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds count asset items named trackN.wav with titles "Track N", so two playlists made with
	 * the same count hold items with equal fields in the same order.
	 */
	private static Playlist playlist(int count, Playlist.RepeatMode repeatMode)
	{
		List<AudioItem> items = new ArrayList<AudioItem>();
		for (int i = 0; i < count; i++)
		{
			items.add(new AudioItem(AudioItem.TrackType.ASSET, "track" + i + ".wav", "Track " + i, null));
		}
		Playlist playlist = new Playlist("id", "key", items);
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode()
	{
		// OFF: an automatic next from the last index (2 of 3) leaves index -1; previous from there
		// gives 0, and previous at 0 stays at 0.
		Playlist off = playlist(3, Playlist.RepeatMode.OFF);
		off.setCurrentIndex(2);
		off.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(-1, off.getCurrentIndex());
		off.previous();
		assertEquals(0, off.getCurrentIndex());
		off.previous();
		assertEquals(0, off.getCurrentIndex());

		// ONE_TRACK repeats index 1 only on an automatic advance; a manual next still moves on to
		// 2.
		Playlist one = playlist(3, Playlist.RepeatMode.ONE_TRACK);
		one.setCurrentIndex(1);
		one.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(1, one.getCurrentIndex());
		one.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, one.getCurrentIndex());

		// ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
		Playlist all = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		all.setCurrentIndex(2);
		all.next(Playlist.AdvanceReason.AUTOMATIC);
		assertEquals(0, all.getCurrentIndex());
		all.previous();
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentItem()
	{
		// With 50 items, a shuffle that leaves the order unchanged is vanishingly unlikely, which
		// the final hasSameOrder check relies on.
		Playlist playlist = playlist(50, Playlist.RepeatMode.OFF);
		playlist.setCurrentIndex(5);
		AudioItem current = playlist.getCurrentItem();
		playlist.shuffle();
		assertSame(current, playlist.getCurrentItem());
		assertFalse(playlist.hasSameOrder(playlist(50, Playlist.RepeatMode.OFF)));
	}

	@Test
	public void savedPlaylistLoadsBack() throws Exception
	{
		// Every field the round trip must carry is set here: repeat and shuffle modes, index 1,
		// item 2's artist and the author.
		Playlist saved = playlist(3, Playlist.RepeatMode.ALL_TRACKS);
		saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		saved.setCurrentIndex(1);
		saved.getItem(2).artist = "Artist";
		saved.author = "Author";
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
		saver.save(context, "test_playlist.json");

		// A fresh loader, so nothing reaches the loaded playlist except the file written under
		// that name.
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.createPlaylist(context);
		assertTrue(loaded.hasSameOrder(saved));
		assertEquals("Artist", loaded.getItem(2).artist);
		assertEquals(1, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		assertEquals("Author", loaded.author);
		assertTrue(loaded.isSamePlaylist(saved));
		// The loader's timestamp equals the saver's, so it is written to the file and read back
		// rather than taken at load time.
		assertEquals(saver.timestamp, loader.timestamp);
	}

	@Test(expected = FileNotFoundException.class)
	public void loadingAMissingFileThrowsFileNotFound() throws Exception
	{
		new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
	}

	@Test
	public void podcastEntryExpandsIntoTheFeedsEpisodes() throws Exception
	{
		// The feed URL is built from whatever port getPort reports, so this test does not depend
		// on the harness's fixed port.
		StreamServer server = new StreamServer(0);
		server.start();
		try
		{
			String feed = "http://localhost:" + server.getPort() + "/podcast.xml";
			// The four arrays are parallel (files, titles, descriptions, types). The asset stays
			// as row 0 and the feed adds two episodes, so there are 3 rows, and row 2 is an URL
			// item under /files/ on the same server.
			Playlist playlist = new Playlist.PlaylistExpander("id", "key")
					.addTracks(new String[] { "chime.wav", feed }, new String[] { "Chime", "Podcast" }, new String[] { "", "" },
							new String[] { "asset", "podcast" })
					.build();
			assertEquals(3, playlist.getCount());
			assertEquals(AudioItem.TrackType.ASSET, playlist.getItem(0).type);
			AudioItem episode = playlist.getItem(2);
			assertEquals(AudioItem.TrackType.URL, episode.type);
			assertEquals("Chime, episode 2", episode.title);
			assertEquals("http://localhost:" + server.getPort() + "/files/chime.wav", episode.uri);
		}
		finally
		{
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void cancelledExpansionAddsNothing()
	{
		// Cancelling before addTracks makes addTracks add nothing: build returns an empty playlist
		// and the cancelled flag stays set.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "key");
		expander.cancel();
		Playlist playlist = expander.addTracks(new String[] { "chime.wav" }, new String[] { "Chime" }, new String[] { "" },
				new String[] { "asset" }).build();
		assertTrue(expander.isCancelled());
		assertEquals(0, playlist.getCount());
	}
}
