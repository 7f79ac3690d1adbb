/*
 * Loads, expands and saves one playlist on a worker thread, handling queued intents one at a time,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in shared preferences, so other components can read progress through
 * getStatus and the is... helpers without binding. The playlist produced by a load or expand is
 * held in a static field that outlives the service instance, and EXPAND and SAVE operate on
 * whatever it holds. A CANCEL intent is acted on in onStartCommand on the main thread, setting
 * flags that the worker checks once loading or expanding returns.
 */
package com.miritix.drtumi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio543434_PlaylistManager extends IntentService
{
	/**
	 * Name of the private preferences file that holds the persisted status; getStatus opens it
	 * from any ContextWrapper.
	 */
	public static final String PREFS_FILE = "com.miritix.drtumi.Audio543434.PlaylistManager";

	public static final String PREFKeyStatus = "STATUS";
	
	private static final String ACTION_PREFIX = "com.miritix.drtumi.Audio543434.PlaylistManager.";
	
	/**
	 * Extra keys use their own prefix, distinct from ACTION_PREFIX, so callers must use these
	 * constants rather than build keys from the action prefix.
	 */
	private static final String EXTRA_PREFIX = "com.miritix.drtumi.PlaylistManager.";
	
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * Long extra; when it is absent a LOAD uses one day, and zero or less accepts a cache of any
	 * age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Boolean extra for EXPAND; when true the expanded playlist is saved to EXTRA_FILENAME.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand on the main thread and read by the worker in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Static, so a loaded or expanded playlist survives the service being destroyed and recreated
	 * between intents.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Replaced on every load or save and cancelled from the main thread, hence volatile like
	 * expander.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	public Audio543434_PlaylistManager()
	{
		super("Audio543434_PlaylistManager");
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543434_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFilename);
		// Zero here means any cached age is accepted, unlike the one-day default used when the
		// extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Save the playlist
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Kept when the playlist or filename is null or empty, as well as when the save throws.
		PlaylistStatus statusError = PlaylistStatus.ERROR_SAVING;
		if (playlist != null && filename != null && ! "".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// Stored in the field so onDestroy can see it, though onDestroy leaves a loader alone
			// while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
			{
				return;
			}
			// Synchronously save the playlist
			try
			{
				// Runs synchronously on the worker thread; SAVED is recorded before the broadcast
				// so receivers reading getStatus already see it.
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				statusError = PlaylistStatus.ERROR_SAVING;
			}	
		}

		setStatus(statusError);			
		broadcastError(filename, null);
	}

	/**
	 * Load the playlist from the given file, unless it is older than the given maximum age
	 * (a maximum age of zero or less accepts any age)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		// Stays null when the file is missing, unreadable, stale, or the loader was cancelled or
		// failed; the caller tells these apart only through status.
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		try
		{
			// Taken before loading. Example: timestamp 1000, now 5000 gives cacheAge 4000, so
			// maxAge 3000 yields STALE while maxAge 0 yields FRESH; a negative age is accepted
			// only when maxAge is zero or less.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled or failed load sets no status here, so status stays LOADING as set by
			// onHandleIntent.
			if (! (loader.isCancelled() || loader.hasFailed()))
			{
				long cacheAge = now - loader.timestamp;
				if (maxAgeMilliseconds <= 0L || (cacheAge >= 0L && cacheAge <= maxAgeMilliseconds))
				{
					playlist = loader.createPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService receives the playlist here, before onHandleIntent checks for
					// cancellation or stores it in currentPlaylist.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					setStatus(PlaylistStatus.STALE);
				}
			}
		}
		catch(FileNotFoundException e)
		{
			// This catch must precede the IOException one, of which FileNotFoundException is a
			// subclass.
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return playlist;
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is written first because broadcastError and the not-loaded broadcast read it
		// rather than the preferences.
		status = newStatus;
		putStatus(PREFKeyStatus, status);
	}
	
	private void putStatus(String key, PlaylistStatus playlistStatus)
	{
		SharedPreferences prefs = getSharedPreferences(Audio543434_PlaylistManager.PREFS_FILE, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefEdit = prefs.edit();
			if (prefEdit != null)
			{
				prefEdit.putString(key, playlistStatus.name());
				// commit writes synchronously, so a reader calling getStatus after setStatus
				// returns sees the new value.
				prefEdit.commit();
			}
		}
	}
	
    static PlaylistStatus getStatus(ContextWrapper contextWrapper)
    {
    	// Open up our own shared preferences
    	PlaylistStatus value = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFKeyStatus))
    	{
    		// valueOf throws if the stored string is not a constant name; putStatus stores only
    		// name() values.
    		value = PlaylistStatus.valueOf(prefs.getString(PREFKeyStatus, PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return value;
    }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Replaces the shared playlist that EXPAND and SAVE will act on.
	 */
	static void setCurrentPlaylist(Playlist newCurrentPlaylist)
	{
		currentPlaylist = newCurrentPlaylist;
	}

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
   		// Reads the persisted value, so it reports the last status written even after the service
   		// instance is gone.
   		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus value = getStatus(contextWrapper);
   		return value == PlaylistStatus.LOADING || value == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
    	PlaylistStatus value = getStatus(contextWrapper);
   		return value == PlaylistStatus.SAVING || value == PlaylistStatus.EXPANDING;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Every broadcast goes through this manager, so results are delivered only within the app
		// process.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; a running or pending load is cancelled by setting
		// the loader state directly.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		// The expander is cancelled whatever the current status is.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Set first so isLoadingOrExpanding reports true while the load runs.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day is the default age limit when the intent carries no max-age extra.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				Playlist playlist;
				// A null or empty filename ends the intent with ERROR_LOADING and no load attempt.
				if (filename != null && ! "".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMilliseconds);
				}
				else
				{
					playlist = null;
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;				
				}
				
				// Make sure we weren't cancelled or destroyed while loading
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is not stored in currentPlaylist, even though AudioService was
					// already notified.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{   
						Intent loaded = new Intent();
						loaded.setAction(Audio543434_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
						loaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers calling getCurrentPlaylist get
						// the new playlist.
						currentPlaylist = playlist;
						loaded.putExtra(Audio543434_PlaylistManager.EXTRA_FILENAME, filename);
						loaded.putExtra(Audio543434_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

						// Pass back info about the playlist
						broadcaster.sendBroadcast(loaded);
					}			
				}
				else
				{
					Intent notLoaded = new Intent();
		    		notLoaded.setAction(Audio543434_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		    		notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Status here is NOT_FOUND, STALE, ERROR_LOADING, or still LOADING when the
		    		// loader failed.
		    		notLoaded.putExtra(Audio543434_PlaylistManager.EXTRA_STATUS, status.name());
		    		notLoaded.putExtra(Audio543434_PlaylistManager.EXTRA_FILENAME, filename);
		    		broadcaster.sendBroadcast(notLoaded);	
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				
				// Set before the null check so isExpanding reports true from the start.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist oldPlaylist = Audio543434_PlaylistManager.getCurrentPlaylist();
				if (oldPlaylist == null)
				{
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String oldPlaylistId = (oldPlaylist != null) ? oldPlaylist.id : null;
				final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				// A null filename also passes the first test, since "".equals(null) is false;
				// savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (! "".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				final Playlist playlist;
				
				// Check status here as we could be shutting down...
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
					// Report the error, as expanding never started
					broadcastError(null, (oldPlaylist != null) ? oldPlaylist.id : null);
					playlist = null;
				}
				else if (oldPlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						// Create a builder for the current playlist
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
						if (expander != null)
						{
							final String[] files = resources.getStringArray(filesResID);
							final String[] titles = resources.getStringArray(titlesResID);
							final String[] descriptions = resources.getStringArray(descriptionsResID);
							final String[] types = resources.getStringArray(trackTypesResID);
							
							// The expanded playlist keeps the old playlist's metadata while the
							// tracks come from the four resource arrays.
							expander.type = oldPlaylist.type;
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							playlist = expander.addTracks(files, titles, descriptions, types).build();
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
				}
				else
				{
					playlist = null;
				}
				
				// A cancel that lands during building discards the result, even if build returned
				// a playlist.
				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before currentPlaylist changes and before receivers
					// hear of it.
					AudioService.onPlaylistExpanded(playlist);
					
					if (playlist != null)
					{
			    		Intent expanded = new Intent();
			    		expanded.setAction(Audio543434_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			    		expanded.addCategory(Intent.CATEGORY_DEFAULT);
			    		currentPlaylist = playlist;
			    		expanded.putExtra(Audio543434_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);

			    		// Pass back info about the playlist
			    		broadcaster.sendBroadcast(expanded);
					}

					// Saving follows the expanded broadcast, so listeners get EXPANDED and then
					// either SAVED or an error.
					if (saveAfterExpanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled) // a cancel found before expanding was reported above
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// SAVE uses the shared playlist; when none is loaded, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Audio543434_PlaylistManager.getCurrentPlaylist();
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect at once instead of waiting behind queued work.
			if (ACTION_CANCEL.equals(action) )
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if (expander != null)
				{
					expander.cancel();
				}

				// Stopping the service also runs onDestroy, which repeats the cancellation checks
				// on loader and expander.
				stopSelf();
			}
		}

		// The cancel intent is still queued, so onHandleIntent receives it later and does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName)
	{
		// Raise an event when the playlist was saved
		Intent saved = new Intent();
		saved.setAction(Audio543434_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		saved.addCategory(Intent.CATEGORY_DEFAULT);
		saved.putExtra(Audio543434_PlaylistManager.EXTRA_FILENAME, playlistFileName);
		broadcaster.sendBroadcast(saved);		
	}

	/**
	 * Reads the status field, so callers set the failing status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		// Pass back the current status with the file and playlist concerned
		Intent errorIntent = new Intent();
		errorIntent.setAction(Audio543434_PlaylistManager.BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(Audio543434_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(Audio543434_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(Audio543434_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
}
