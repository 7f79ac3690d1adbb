/*
 * Runs the same user jobs against four screen activities, one parameter per screen. Each test
 * launches the screen through its own ScreenHarness and acts as a user would: row taps, buttons,
 * toolbar options, context menus, dialogs, permission round trips and recreation. It then checks
 * the views, the shared AudioService, saved preferences, toasts and started intents. Nearly every
 * action helper calls h.idle afterwards, so services, tasks and the looper settle before anything
 * is asserted. The harness's server is started when the test instance is built and stopped after
 * each test.
 */
package com.miritix.drtumi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The user's jobs of GUIDE.md on each screen, started as the launcher starts it (ScreenHarness).
 * Rows of every screen: 0 bundled chime (asset), 1 chime from the server (url), 2 live stream,
 * then the podcast's episodes.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenHarness.ManagedDialogs.class)
// Its own Robolectric sandbox (as ScreenLauncher's): a custom Activity shadow must not meet
// activities shadowed by an earlier test class in the same sandbox.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenJobsTest
{
	/**
	 * The "{0}" name labels each run with its screen class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens()
	{
		return Arrays.asList(new Object[][] {{Audio543434.class}, {Audio543505.class}, {Audio543513.class}, {Audio543521.class}});
	}

	private final Class<? extends Activity> screen;
	/**
	 * false: a server already holding the fixed port fails the test after the retry window instead
	 * of being shared.
	 */
	private final ScreenHarness h = new ScreenHarness(false);
	/**
	 * Set by start and reassigned after a recreate, because a recreate builds a new activity
	 * object.
	 */
	private Activity a;

	public ScreenJobsTest(Class<? extends Activity> screen)
	{
		this.screen = screen;
	}

	@After
	public void stopServer()
	{
		h.close();
	}

	private Activity start(Intent extras)
	{
		a = h.launch(screen, extras);
		h.idle();
		return a;
	}

	/** The screen's own resource, e.g. its "_activity_title" string or "_track_titles" array. */
	private int res(String suffix, String type)
	{
		// For Audio543434 and "_track_titles" this looks up Audio543434_track_titles.
		// getIdentifier gives 0 when the resource is absent, so the lookup that follows throws.
		return a.getResources().getIdentifier(screen.getSimpleName() + suffix, type, a.getPackageName());
	}

	/** Entry i of the screen's "titles", "descriptions" or "files" array. */
	private String track(String array, int i)
	{
		return a.getResources().getStringArray(res("_track_" + array, "array"))[i];
	}

	private <V extends View> V view(int id)
	{
		return a.findViewById(id);
	}

	private String rowTitle(int index)
	{
		return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
	}

	private String text(int id)
	{
		return ((TextView) view(id)).getText().toString();
	}

	private void click(int id)
	{
		view(id).performClick();
		h.idle();
	}

	private RecyclerView list()
	{
		return view(R.id.recycler);
	}

	private View row(int index)
	{
		// Scrolling and then idling the looper makes RecyclerView lay the row out; without this,
		// the view holder of a row off screen is null.
		list().scrollToPosition(index);
		shadowOf(Looper.getMainLooper()).idle();
		return list().findViewHolderForAdapterPosition(index).itemView;
	}

	private void tap(int index)
	{
		row(index).performClick();
		h.idle();
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	private void longPress(int index, int title)
	{
		select(index, title);
		h.idle();
	}

	/** As longPress, leaving what the entry starts unrun. */
	private void select(int index, int title)
	{
		// Builds the menu a long press would show, then hands the entry whose title matches the
		// string resource to the activity's selection handler.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			if (menu.getItem(i).getTitle().toString().equals(a.getString(title)))
			{
				a.onContextItemSelected(menu.getItem(i));
			}
		}
	}

	private Menu options()
	{
		return ((Toolbar) view(R.id.toolbar)).getMenu();
	}

	private void option(int id)
	{
		options().performIdentifierAction(id, 0);
		h.idle();
	}

	private SharedPreferences prefs()
	{
		// One preferences file, named after AudioActivity, is read for every screen; the
		// assertions show all four write their modes there.
		return a.getSharedPreferences("com.miritix.drtumi.AudioActivity", 0);
	}

	private String sharedText()
	{
		// Consumes the next started activity, which must be a plain ACTION_SEND.
		Intent share = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Dialog trackInfo()
	{
		// The latest dialog created anywhere in the app, which must be showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static String dialogText(Dialog dialog, int id)
	{
		TextView view = dialog.findViewById(id);
		// A hidden field reads as "", so a missing tag compares equal to an empty one.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	private void setWriteSettings(boolean allowed)
	{
		// Sets the WRITE_SETTINGS app op for this app's uid and package; MODE_ERRORED denies it.
		shadowOf(a.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				android.os.Process.myUid(), a.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	@Test
	public void showsTheExpandedPlaylistAndLoadsTheSavedOneNextTime()
	{
		// Five rows: the three fixed entries plus the podcast's two episodes. The first start
		// expands through an EXPAND action; the second must find the saved playlist and run no
		// EXPAND.
		start(null);
		assertEquals(a.getString(res("_activity_title", "string")),
				((Toolbar) view(R.id.toolbar)).getTitle());
		assertEquals(5, list().getAdapter().getItemCount());
		assertEquals(track("titles", 0), rowTitle(0));
		assertEquals("Chime, episode 2", rowTitle(4));
		assertTrue(h.ran.toString(), h.ran.stream().anyMatch(action -> action.endsWith("action.EXPAND")));
		// ran is cleared after the destroy, so only actions from the second start are checked.
		h.controller.pause().stop().destroy();
		h.ran.clear();
		start(null);
		assertEquals("Chime, episode 2", rowTitle(4));
		assertFalse(h.ran.toString(), h.ran.stream().anyMatch(action -> action.endsWith("action.EXPAND")));
	}

	@Test
	public void tappingARowPlaysIt()
	{
		start(null);
		// Row 1 is the chime fetched from the server.
		tap(1);
		assertTrue(h.audio.isPlaying());
		assertEquals(track("titles", 1), h.audio.getCurrentItem().title);
		assertEquals(track("titles", 1), text(R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
	}

	@Test
	public void playPausePreviousNext()
	{
		start(null);
		tap(0);
		click(R.id.pause);
		assertTrue(h.audio.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		click(R.id.play);
		assertTrue(h.audio.isPlaying());
		click(R.id.next);
		assertEquals(track("titles", 1), text(R.id.track_title));
		assertTrue(h.audio.isPlaying());
		click(R.id.prev);
		assertEquals(track("titles", 0), h.audio.getCurrentItem().title);
		assertEquals(track("titles", 0), text(R.id.track_title));
	}

	@Test
	public void draggingTheSeekBarSeeks()
	{
		start(null);
		tap(0);
		SeekBar bar = view(R.id.seekbar);
		// The shadow player's DURATION, 90000 ms, becomes the seek bar's maximum.
		assertEquals(ScreenHarness.DURATION, bar.getMax());
		// fromUser is true, so this counts as a drag; 30000 ms shows as "0:30".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		h.idle();
		assertEquals(30000, h.audio.getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	@Test
	public void timesRunAndCurrentTimeBlinksWhilePaused()
	{
		start(null);
		tap(0);
		assertEquals("1:30", text(R.id.time_total));
		// 3500 ms of looper time shows as "0:03", so seconds are truncated, not rounded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
		assertEquals("0:03", text(R.id.time_current));
		click(R.id.pause);
		Set<Integer> seen = new HashSet<>();
		// Four 500 ms steps while paused must see the current time both visible and invisible; one
		// second after play it must be visible again.
		for (int i = 0; i < 4; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			seen.add(view(R.id.time_current).getVisibility());
		}
		assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);
		click(R.id.play);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
	}

	@Test
	public void shuffleAndRepeatButtonsToggleCycleAndPersist()
	{
		start(null);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
		// Starting from OFF, each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and
		// the toast, the saved preference and the service must agree at every step.
		String[][] cycle = {{"Repeating the current song", "ONE_TRACK"}, {"Repeating all songs", "ALL_TRACKS"}, {"Repeat is off", "OFF"}};
		for (String[] step : cycle)
		{
			click(R.id.indicator_repeat);
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			assertEquals(step[1], prefs().getString("REPEAT_MODE", null));
			assertEquals(step[1], h.audio.getRepeatMode().name());
		}
	}

	@Test
	public void shuffleAndRepeatSubmenusSetAndCheckTheMode()
	{
		start(null);
		option(R.id.repeat_mode_all);
		option(R.id.shuffle_mode_on);
		assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
		assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
		// Rebuilding the menu makes its check marks come from the saved modes.
		a.invalidateOptionsMenu();
		h.idle();
		assertTrue(options().findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(options().findItem(R.id.shuffle_mode_on).isChecked());
	}

	@Test
	public void optionsShareStopAndGoToCurrentTrack()
	{
		start(null);
		tap(1);
		option(R.id.share);
		// The share text for a remote row is "Listening to ", the title, a space, then that row's
		// entry in the files array.
		assertEquals("Listening to " + track("titles", 1) + " " + track("files", 1), sharedText());
		option(R.id.stop);
		assertTrue(h.audio.isStopped());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// After stop there is no current track, so going to it only shows a toast.
		option(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshSpinsUntilThePlaylistIsExpandedAgain()
	{
		start(null);
		h.ran.clear();
		// Not idled yet, so the spinner action view can be seen before the expansion runs; idling
		// completes it and removes the spinner.
		options().performIdentifierAction(R.id.refresh, 0);
		assertNotNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
		h.idle();
		assertNull(MenuItemCompat.getActionView(options().findItem(R.id.refresh)));
		assertTrue(h.ran.toString(), h.ran.stream().anyMatch(action -> action.endsWith("action.EXPAND")));
		assertEquals(5, list().getAdapter().getItemCount());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage()
	{
		start(null);
		longPress(2, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		// (?s) lets the row title and "Chime" be separated by line breaks. The status page comes
		// from the harness server and includes its MAX_LISTENERS, formatted by the app's own
		// string.
		assertTrue(dialogText(dialog, R.id.title_text), dialogText(dialog, R.id.title_text).matches("(?s)" + track("titles", 2) + "\\s+Chime"));
		String status = dialogText(dialog, R.id.shoutcast_text);
		assertTrue(status, status.startsWith("Stream is online"));
		assertTrue(status, status.contains(a.getString(R.string.metadata_max_listeners, StreamServer.MAX_LISTENERS)));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags()
	{
		// Tags go to the "asset" source that every asset descriptor maps to in the harness. No
		// album is set, so the album field reads "".
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bell Choir");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		start(null);
		longPress(0, R.string.audio_context_menu_track_info);
		Dialog dialog = trackInfo();
		assertEquals(track("titles", 0), dialogText(dialog, R.id.title_text));
		assertEquals("Bell Choir", dialogText(dialog, R.id.artist_text));
		assertEquals("", dialogText(dialog, R.id.album_text));
		assertEquals("1999", dialogText(dialog, R.id.year_text));
		assertEquals(track("descriptions", 0), dialogText(dialog, R.id.description_text));
	}

	@Test
	public void shareAfterTrackInfoOfAnAssetNamesItsTagsOn513Only()
	{
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Quartz Ensemble");
		ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tuning Forks");
		start(null);
		longPress(0, R.string.audio_context_menu_track_info);
		trackInfo().dismiss();
		h.idle();
		longPress(0, R.string.audio_context_menu_share);
		// Only Audio543513 adds the album and artist found by the earlier track info lookup to the
		// share text.
		String tags = screen == Audio543513.class ? " (Tuning Forks, Quartz Ensemble)" : "";
		assertEquals("Listening to " + track("titles", 0) + tags, sharedText());
	}

	@Test
	public void setAsRingtoneAfterTheTwoPermissionRoundTrips()
	{
		start(null);
		// First round trip: with write settings denied, the dialog's positive button opens the
		// system settings page for this package. Second: the storage permission request. Once both
		// are granted, the default ringtone is set.
		setWriteSettings(false);
		longPress(0, R.string.audio_context_menu_ringtone);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.idle();
		ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		assertEquals("package:com.miritix.drtumi", settings.intent.getDataString());
		setWriteSettings(true);
		// Write settings is allowed before the result arrives, so returning from settings moves on
		// to the storage request.
		shadowOf(a).receiveResult(settings.intent, Activity.RESULT_OK, null);
		h.idle();
		ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		h.idle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void shareARow()
	{
		start(null);
		longPress(1, R.string.audio_context_menu_share);
		assertEquals("Listening to " + track("titles", 1) + " " + track("files", 1), sharedText());
	}

	@Test
	public void titleAndControlsFollowTheService()
	{
		start(null);
		tap(0);
		// Running 500 ms past the 90 s length ends row 0, and the service moves on to row 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHarness.DURATION + 500));
		h.idle();
		assertEquals(track("titles", 1), text(R.id.track_title));
		// The pause goes to the service directly, not through the screen, so the screen must
		// follow the service's state.
		h.audio.onStartCommand(new Intent(h.audio.getPauseAction()), 0, 100);
		h.idle();
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
	}

	@Test
	@Config(qualifiers = "w360dp-h320dp")
	public void recreateKeepsTheListPositionAndTheOpenTrackInfo()
	{
		start(null);
		longPress(0, R.string.audio_context_menu_track_info);
		((LinearLayoutManager) list().getLayoutManager()).scrollToPositionWithOffset(2, 0);
		h.idle();
		// A recreate makes a new activity; the open track info dialog must be re-shown on it with
		// the same row.
		a = h.controller.recreate().get();
		h.idle();
		assertSame(a, trackInfo().getOwnerActivity());
		assertEquals(track("titles", 0), dialogText(trackInfo(), R.id.title_text));
		assertEquals(2, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
	}

	@Test
	public void recreateDuringTheTrackInfoLookupOfAnAssetShowsItWhenThePlaylistIsBack()
	{
		start(null);
		// select does not idle, so the metadata lookup is still pending when the activity is
		// recreated; the dialog must appear once the new activity has its playlist back.
		select(0, R.string.audio_context_menu_track_info);
		a = h.controller.recreate().get();
		h.idle();
		assertEquals(track("titles", 0), dialogText(trackInfo(), R.id.title_text));
	}

	@Test
	public void autoPlayTrackExtraPlaysThatRow()
	{
		start(new Intent().putExtra("AutoPlayTrack", 1));
		assertTrue(h.audio.isPlaying());
		assertEquals(track("titles", 1), h.audio.getCurrentItem().title);
		assertEquals(track("titles", 1), text(R.id.track_title));
	}

	@Test
	public void liveStreamWithoutStatusPageIsNotAskedAgain() throws Exception
	{
		start(null);
		// The harness server is swapped for a server on the same port with no contexts, so the
		// stream's status request gets no status page.
		h.server.stop();
		HttpServer bare = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
		bare.start();
		try
		{
			longPress(2, R.string.audio_context_menu_track_info);
		}
		finally
		{
			bare.stop(0);
			// The harness server is restarted in finally, so the second lookup and close find it
			// running.
			h.server.start();
		}
		assertEquals(track("titles", 2), dialogText(trackInfo(), R.id.title_text));
		trackInfo().dismiss();
		longPress(2, R.string.audio_context_menu_track_info);
		// The server is back, yet the status field stays empty, so the failed lookup is remembered
		// for that stream.
		assertEquals("", dialogText(trackInfo(), R.id.shoutcast_text));
	}

	@Test
	public void liveStreamCannotBeTheRingtone()
	{
		start(null);
		// Storage is granted up front, so the refusal can only come from the live-stream check.
		shadowOf(a.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		longPress(2, R.string.audio_context_menu_ringtone);
		assertEquals("A live stream cannot be set as ringtone.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void nextBeforeThePlaylistIsThereToastsNoPlaylist()
	{
		// No idle after launch, so the playlist is not loaded yet when next is clicked.
		a = h.launch(screen, null);
		view(R.id.next).performClick();
		assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
	}
}
