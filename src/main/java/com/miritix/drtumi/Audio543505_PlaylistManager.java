/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onStartCommand catches cancel requests on the
 * main thread, sets a flag and cancels the active loader or expander, while onHandleIntent sends
 * LOAD, EXPAND and SAVE to loadPlaylist, the expander and savePlaylist. The latest result lives in
 * the static currentPlaylist, which EXPAND builds on and SAVE writes out, so a successful load or
 * a setCurrentPlaylist call must come before either. Every status change goes through setStatus,
 * which also stores it in shared preferences so static helpers such as readStatus can read it from
 * any context.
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

/**
 * Extends IntentService and handles loading, saving and expanding playlists on its worker thread.
 * Broadcasts the following messages:
 * com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_LOADED
 * com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 * com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_SAVED
 * com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 * com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.ERROR
 * 
 */
public class Audio543505_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and may mark these
	 * objects cancelled while the worker thread is still creating or driving them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static so the loaded or expanded playlist outlives each service instance;
	 * getCurrentPlaylist, setCurrentPlaylist and the EXPAND and SAVE actions all share it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Last value given to setStatus; the error and not-loaded broadcasts copy its name into
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a cancel request and never cleared here, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled;

	public Audio543505_PlaylistManager() {
		super("Audio543505_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds a LOAD request with a max age of 0, which loadPlaylist treats as no age limit, so any
	 * readable file is accepted however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio543505_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return "com.miritix.drtumi.Audio543505.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any broadcast is sent, because every broadcast helper uses
		// broadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because the worker takes intents in order, so a cancel queued
		// behind a long load would only arrive after that load ended. The intent still goes to
		// super and later reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day, so a file stamped 25 hours ago is reported
			// STALE and not loaded.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
			// An absent or empty filename ends the request with ERROR_LOADING and an error
			// broadcast.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is tested before the null result so that a cancelled load is reported
			// as CANCELLED_LOADING through the error broadcast rather than as PLAYLIST_NOT_LOADED.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist == null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
            } else {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is replaced before sending, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			boolean saveAfter;
			// Expansion builds on the current playlist; if there is none it fails at once with
			// ERROR_EXPANDING and no id.
			Playlist base = currentPlaylist;
			if (base != null) {
				String baseId = base.id;
				// Each extra names an array resource; the four arrays are passed together to
				// addTracks.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A save follows only when the flag is set and the filename is not empty; a null
				// filename passes this test, and savePlaylist then reports ERROR_SAVING.
				saveAfter = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				Resources res = null;
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, base.id);
				} else if (base != null) {
					res = getResources();
					if (res != null) {
						// The constructor takes only the id and title, so the remaining metadata
						// is copied from base below to carry it into the expanded playlist.
						this.expander = new Playlist.PlaylistExpander(base.id, base.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							expander.description = base.description;
							expander.category = base.category;
							expander.author = base.author;
							expander.language = base.language;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that arrived while the expander was running is reported as
				// CANCELLED_EXPANDING, whatever build returned.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, baseId);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before the broadcast goes out and
					// before currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
					// The save runs after the EXPANDED broadcast, so receivers see that before
					// PLAYLIST_SAVED or a save error.
					if (saveAfter) savePlaylist(expandedPlaylist, filename);
				} else if (!cancelled) { // a cancel found before expanding was reported above
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, baseId);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever currentPlaylist holds at this moment; a null playlist or a missing
			// filename ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

    /**
     * Returns a playlist only when the loader neither failed nor was cancelled and the file's
     * timestamp is within the age limit; otherwise it returns null with the outcome left in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader == null) return playlist;
        try {
            // The time is taken before loading, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = now - loader.timestamp;
                // With a limit of 86,400,000 ms and a timestamp 90,000,000 ms before now, the age
                // exceeds the limit and the result is STALE; a negative age (timestamp in the
                // future) is also stale, and a limit of 0 or less turns the check off.
                if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Wraps the playlist in a new loader and writes it; success sets SAVED and broadcasts
     * PLAYLIST_SAVED, while an IOException sets ERROR_SAVING and broadcasts an error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set here as well for the save-after-expanding path; it also tells onDestroy to
        // leave this loader running.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

	/**
	 * Updates both the field and the stored copy; the static helpers read only the stored copy.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		saveStatus(KEY_STATUS, value);
	}

	private void broadcastError(String filename, String playlistId) {	
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences prefs = getSharedPreferences("com.miritix.drtumi.Audio543505.PlaylistManager", MODE_PRIVATE);
		if (prefs == null) return;
		final SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putString(key, value.name());
		// commit writes synchronously, so the stored status is current before the worker moves on.
		editor.commit();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish, while a pending or running load is marked
		// cancelled.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning())) expander.cancel();
		super.onDestroy();
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the stored status rather than a field, so callers without a service instance can ask;
	 * the stored value persists across service instances.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.miritix.drtumi.Audio543505.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// The stored string is an enum constant name written by saveStatus, turned back into a
			// PlaylistStatus here.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, status.name()));
		}
		return status;
	}

	private static final String KEY_STATUS = "STATUS";
	/**
	 * Used only when a LOAD intent has no max age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS; // 24 hours
	public static final String EXTRA_FILENAME = "com.miritix.drtumi.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.miritix.drtumi.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.miritix.drtumi.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.miritix.drtumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.miritix.drtumi.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.miritix.drtumi.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.miritix.drtumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.miritix.drtumi.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.miritix.drtumi.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Actions and broadcasts share the prefix from getActionPrefix, while extras use a separate
	 * fixed prefix.
	 */
	public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
}
