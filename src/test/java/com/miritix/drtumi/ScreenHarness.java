/*
 * Boots the app's screens inside Robolectric and drives by hand everything they start. The
 * constructor starts the stream server, installs the media and storage shadows and creates one
 * AudioService that every bindService to that component reaches. Then launch builds the activity
 * and idle pumps started services, AsyncTasks and the main looper until they stay quiet. Callers
 * must call close to release the server's port. ManagedDialogs sends Activity's managed-dialog
 * calls to the framework's own code.
 */
package com.miritix.drtumi;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Starts a screen under Robolectric as the launcher does and runs, inside Robolectric, the services
 * it starts and binds, its AsyncTasks and the main looper, against the stand-in StreamServer.
 */
final class ScreenHarness
{
	/** Length of every track the shadow MediaPlayer plays, in ms ("1:30"). */
	static final int DURATION = 90000;
	/** The stand-in stream server at http://localhost:8765/, where the playlists' remote entries point. */
	final StreamServer server = new StreamServer(StreamServer.DEFAULT_PORT);

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The only AudioService instance: bound connections and started AudioService intents both
	 * reach it, so tests read playback state from it directly.
	 */
	final AudioService audio;
	/** Actions of the started intents run so far, in order. */
	final List<String> ran = new ArrayList<>();
	/**
	 * Set by launch; activity() and tests that drive the lifecycle need launch to have run first.
	 */
	ActivityController<? extends Activity> controller;
	/**
	 * True only when this harness's own start succeeded, so close never stops a server that
	 * another run owns.
	 */
	private boolean serving;
	/**
	 * AsyncTask work waits here until idle runs it, so tests decide when background results
	 * arrive.
	 */
	private final PausedExecutorService background = new PausedExecutorService();
	/**
	 * Start ids passed to AudioService.onStartCommand, counting up from 1 for each harness.
	 */
	private int startId;

	/** A server already running on the port (another run, or one started by hand) is used when shared. */
	ScreenHarness(boolean mayShareServer)
	{
		serve(mayShareServer);
		// Every source the shadow player or retriever opens reports DURATION as its length.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
		// Every file descriptor (asset) is one data source for the shadow retriever and player.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
		ShadowPausedAsyncTask.overrideExecutor(background);
		// Reports external storage as mounted for code that checks it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		audio = Robolectric.buildService(AudioService.class).create().get();
		// The service's binder is registered for its component, so any bindService to AudioService
		// connects to the instance created above.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
	}

	/** Starts the stream server, waiting a few seconds for another test's server to free the port. */
	private void serve(boolean mayShareServer)
	{
		// Up to 51 attempts, 100 ms apart, which gives another server about 5 seconds to free the
		// port.
		for (int attempt = 0; ; attempt++)
		{
			try
			{
				server.start();
				serving = true;
				return;
			}
			catch (BindException e)
			{
				// After the last retry, a shared server is accepted and serving stays false;
				// otherwise the bind failure fails the test.
				if (attempt == 50)
				{
					if (mayShareServer)
					{
						return;
					}
					throw new AssertionError(e);
				}
				LockSupport.parkNanos(100000000L);
			}
			catch (IOException e)
			{
				// Any other I/O error fails at once, without retrying.
				throw new AssertionError(e);
			}
		}
	}

	/** Stops the stream server if it started it. */
	void close()
	{
		if (serving)
		{
			server.stop();
		}
	}

	/** Starts the screen from its launcher intent plus the given extras; leaves its services unrun. */
	Activity launch(Class<? extends Activity> screen, Intent extras)
	{
		// The same action, category and component the launcher uses, so the screen sees a normal
		// launch.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setComponent(new ComponentName(app, screen));
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		// setup drives the activity to resumed and visible; whatever it starts or posts waits for
		// idle.
		controller = Robolectric.buildActivity(screen, intent).setup();
		return controller.get();
	}

	Activity activity()
	{
		return controller.get();
	}

	/** Runs started services, background tasks and the main looper until a few rounds find nothing. */
	ScreenHarness idle()
	{
		// quiet counts rounds in a row with no work, and any work resets it to 0. Three quiet
		// rounds are needed so that work one source queues for another (a service posting to the
		// looper, which starts an AsyncTask) still gets run.
		for (int quiet = 0; quiet < 3; )
		{
			boolean worked = false;
			// Drains every started intent, including those started by services run inside this
			// same loop.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; worked = true)
			{
				run(intent);
			}
			// runAll returns how many tasks ran, so a positive count means this round did work.
			worked |= background.runAll() > 0;
			if (!shadowOf(Looper.getMainLooper()).isIdle())
			{
				shadowOf(Looper.getMainLooper()).idle();
				worked = true;
			}
			quiet = worked ? 0 : quiet + 1;
		}
		return this;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private void run(Intent intent)
	{
		ran.add(intent.getAction());
		try
		{
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			if (type == AudioService.class)
			{
				// AudioService intents go to the shared instance, so playback state persists
				// across commands.
				audio.onStartCommand(intent, 0, ++startId);
			}
			else if (IntentService.class.isAssignableFrom(type))
			{
				// Each IntentService gets a fresh instance that is created, handles the intent and
				// is destroyed; other component types are only recorded in ran.
				Robolectric.buildIntentService((Class) type, intent).create().handleIntent().destroy();
			}
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Activity dialogs managed by the framework itself: Robolectric's own showDialog prepares a
	 * dialog only when it creates it and keeps none across a recreate.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity
	{
		@RealObject
		private Activity real;

		@Implementation
		protected void showDialog(int id)
		{
			// The Direct reflector calls Activity's real code, not ShadowActivity's version, so
			// the framework keeps and prepares managed dialogs itself.
			reflector(Real.class, real).showDialog(id);
		}

		@Implementation
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(Real.class, real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id)
		{
			reflector(Real.class, real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id)
		{
			reflector(Real.class, real).removeDialog(id);
		}

		/**
		 * Each method marked Direct reaches the real Activity implementation, although this shadow
		 * replaces the method of the same signature.
		 */
		@ForType(Activity.class)
		interface Real
		{
			@Direct
			void showDialog(int id);

			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}
}
