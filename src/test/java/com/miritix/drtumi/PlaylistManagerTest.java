/*
 * Runs each screen's PlaylistManager, found by class name, through one scenario: a missing file,
 * an expand that saves, a load of that save, and a load of a save aged past freshness. Every
 * intent is handled synchronously, and the main looper is idled so local broadcasts arrive. The
 * receiver records each as its action suffix plus STATUS extra, and handle returns the ones for
 * its intent. The manager's static current playlist is read and set by reflection, and a stream
 * server runs around each test.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * One body for the four screens' playlist managers: load, expand and save, load again.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest
{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
	{
		// Each name is both the stem of its manager's class name and the prefix of its resources
		// and saved file.
		return Arrays.asList(new Object[][] { { "Audio543434" }, { "Audio543505" }, { "Audio543513" }, { "Audio543521" } });
	}

	private static final String EXTRA = "com.miritix.drtumi.PlaylistManager.extra.";

	private final String screen;
	private final String prefix;
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<String>();
	/** The remote entries of the screens' arrays point at the stand-in on its default port. */
	private final StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT);
	private Class<? extends IntentService> manager;

	public PlaylistManagerTest(String screen)
	{
		this.screen = screen;
		// The manager's actions and broadcasts share this per-screen prefix; the extras' keys in
		// EXTRA do not.
		this.prefix = "com.miritix.drtumi." + screen + ".PlaylistManager.";
	}

	@Before
	public void setUp() throws Exception
	{
		manager = Class.forName("com.miritix.drtumi." + screen + "_PlaylistManager").asSubclass(IntentService.class);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" })
		{
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// E.g. a not-found load is recorded as "broadcast.PLAYLIST_NOT_LOADED NOT_FOUND";
				// without a STATUS extra only the suffix is kept.
				received.add(intent.getAction().substring(prefix.length()) + (status != null ? " " + status : ""));
			}
		}, filter);
		server.start();
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Lets the manager handle the intent; returns the broadcasts it sent. */
	private List<String> handle(Intent intent)
	{
		received.clear();
		// handleIntent runs onHandleIntent on the test thread, so the manager's work is done
		// before the looper is idled.
		Robolectric.buildIntentService(manager, intent.setClass(context, manager)).create().handleIntent();
		// LocalBroadcastManager delivers sendBroadcast through the main looper, so nothing arrives
		// until it idles.
		shadowOf(Looper.getMainLooper()).idle();
		return new ArrayList<String>(received);
	}

	private Intent load(String file)
	{
		return new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", file);
	}

	private Object managerPlaylist(String method, Object... args) throws Exception
	{
		// Both methods are static, so they are invoked on null: no arguments picks the getter, one
		// picks the method taking a Playlist.
		Method m = (args.length == 0) ? manager.getDeclaredMethod(method) : manager.getDeclaredMethod(method, Playlist.class);
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	@Test
	public void loadsOnlyAFreshSavedPlaylistAndElseExpandsAndSaves() throws Exception
	{
		String file = screen + "_playlist.json";
		// The first load must find no file, whatever an earlier run left.
		context.deleteFile(file);
		assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED NOT_FOUND"), handle(load(file)));

		// The screen's empty shell, then the expand request it sends.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.storageKey = screen + "/playlist_0";
		builder.activityClassName = "com.miritix.drtumi." + screen;
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		Playlist shell = builder.build();
		managerPlaylist("setCurrentPlaylist", shell);
		// The audio service plays the shell and takes the expanded playlist in its place, with its repeat mode.
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		service.setPlaylist(shell);
		Intent expand = new Intent(prefix + "action.EXPAND").putExtra(EXTRA + "FILENAME", file).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		String[][] arrays = { { "FILES", "files" }, { "TITLES", "titles" }, { "DESCRIPTIONS", "descriptions" }, { "TRACK_TYPES", "types" } };
		for (String[] array : arrays)
		{
			String name = screen + "_track_" + array[1];
			// Resource ids are found by name, e.g. Audio543434_track_files; getIdentifier returns
			// 0 when no such array exists.
			expand.putExtra(EXTRA + array[0] + "_RES_ID", context.getResources().getIdentifier(name, "array", context.getPackageName()));
		}
		assertEquals(Arrays.asList("broadcast.PLAYLIST_EXPANDED", "broadcast.PLAYLIST_SAVED"), handle(expand));
		Playlist expanded = (Playlist) managerPlaylist("getCurrentPlaylist");
		assertEquals(5, expanded.getCount());
		// assertSame shows the manager handed its expanded object itself to the service.
		assertSame(expanded, service.getPlaylist());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

		assertEquals(Arrays.asList("broadcast.PLAYLIST_LOADED"), handle(load(file)));
		Playlist loaded = (Playlist) managerPlaylist("getCurrentPlaylist");
		// Loading builds a new object, which must still keep the expanded order and id.
		assertNotSame(expanded, loaded);
		assertTrue(loaded.hasSameOrder(expanded));
		assertEquals(expanded.id, loaded.id);

		// Saved a day and an hour ago.
		File saved = context.getFileStreamPath(file);
		JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
		// Moves the saved time back 25 hours, so a timestamp T becomes T - 90000000 ms, and writes
		// the file back so the next load finds it stale.
		json.put("timestamp", json.getLong("timestamp") - Duration.ofHours(25).toMillis());
		Files.write(saved.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(Arrays.asList("broadcast.PLAYLIST_NOT_LOADED STALE"), handle(load(file)));
	}
}
