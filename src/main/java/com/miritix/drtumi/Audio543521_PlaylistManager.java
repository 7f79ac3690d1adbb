/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Requests arrive as intents whose actions start with
 * getActionPrefix; onHandleIntent handles LOAD, EXPAND and SAVE one at a time, while CANCEL is
 * acted on at once in onStartCommand by flagging the service and cancelling the current loader or
 * expander. Progress is kept in the status field and, through setStatus, in private shared
 * preferences, so static helpers such as readStatus can report it to other components. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which a later EXPAND or SAVE reads.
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

public class Audio543521_PlaylistManager extends IntentService {

    /**
     * Static so it outlives a service instance; set by a successful load or expand or by
     * setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel this while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Holds the loader of the most recent load or save, so a cancel from the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistLoader storage;
    /**
     * Only ever set to true, so it stays set for every later request this service instance
     * handles.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; broadcasts send its name as the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /*
     * Get the prefix for PlaylistManager intent actions.
     */
    public static String getActionPrefix() {
        // Actions append "action.X" and broadcasts append "broadcast.X" to this prefix.
        return "com.miritix.drtumi.Audio543521.PlaylistManager.";
    }

    /**
     * Returns the last playlist manager status stored in the shared preferences.
     *
     * @param context the context
     * @return the stored status, or UNKNOWN if none was stored
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when the preferences or the key are absent.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(
                "com.miritix.drtumi.Audio543521.PlaylistManager", Context.MODE_PRIVATE);
        // Enum.valueOf throws IllegalArgumentException if the stored string is not a constant
        // name.
        if (prefs != null && prefs.contains("STATUS"))
            result = PlaylistStatus.valueOf(prefs.getString(
                    "STATUS", PlaylistStatus.UNKNOWN.name()));
        return result;
    }

    static Playlist getCurrentPlaylist() {
        // Null until a load, expand or setCurrentPlaylist has stored a playlist.
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so any component with a context can check it without binding
        // to the service.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check playlist manager status to see if saving or expanding is currently underway.
     *
     * @param context the context from which the status is checked
     * @return true if any expanding or saving service work is ongoing, otherwise false
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Intent createLoadIntent(Context context, String filePath) {
        // An explicit intent aimed at this service, meant to be passed to startService.
        Intent result = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Audio543521_PlaylistManager.class);
        result.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", filePath);
        // A max age of 0 accepts a saved playlist of any age
        result.putExtra("com.miritix.drtumi.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return result;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio543521_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Audio543521_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because it needs the service context; every broadcast method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left alone so a save under way is not cut off; otherwise a
        // running or pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING && storage != null &&
                (storage.isRunning() || storage.isPending()))
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so a cancel takes effect
            // while another request is still being handled on the worker thread.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                // Stopping triggers onDestroy, which cancels the loader and expander again if they
                // are still active.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                // Written first so isLoadingOrExpanding reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filePath = intent.getStringExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is missing; createLoadIntent always sends 0.
                long maxAge = intent.getLongExtra("com.miritix.drtumi.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                // An empty or missing path fails at once; a null path leaves the FILENAME extra
                // out of the error broadcast.
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filePath, null);
                } else {
                    // loadPlaylist sets the status itself to FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Playlist playlist = loadPlaylist(filePath, maxAge);
                    // Checked before the result, so a playlist that finished loading just before a
                    // cancel is still discarded.
                    if (cancelled || (storage != null && storage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filePath, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            loadedIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", filePath);
                            loadedIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        // The status sent here is what loadPlaylist left, e.g. STALE or NOT_FOUND,
                        // or LOADING when the loader reported failure without throwing.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(getActionPrefix()
                                + "broadcast.PLAYLIST_NOT_LOADED");
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.STATUS", status.name());
                        notLoadedIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", filePath);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once into a local so a later change to the static field does not affect
                // this expansion.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    String playlistId = sourcePlaylist.id;
                    // All four resource ids default to 0, so callers must supply each of them for
                    // getStringArray to find the arrays.
                    int filesResId = intent.getIntExtra("com.miritix.drtumi.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.miritix.drtumi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.miritix.drtumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.miritix.drtumi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filePath = intent.getStringExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME");
                    // A null path passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filePath) && intent.getBooleanExtra(
                            "com.miritix.drtumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist;
                    // Handles a cancel that arrived before expansion started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources == null) {
                            expandedPlaylist = null;
                        } else {
                            // Kept in the field so a cancel from onStartCommand or onDestroy can
                            // stop it.
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander == null) {
                                expandedPlaylist = null;
                            } else {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Copies the source metadata so the expanded playlist keeps it.
                                expander.description = sourcePlaylist.description;
                                expander.artwork = sourcePlaylist.artwork;
                                expander.author = sourcePlaylist.author;
                                expander.copyright = sourcePlaylist.copyright;
                                // The four arrays are passed in the order they were read: files,
                                // titles, descriptions, track types.
                                expandedPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // A cancel during expansion takes priority over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast is sent.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the current one.
                            currentPlaylist = expandedPlaylist;
                            expandedIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // Runs on this same worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filePath);
                    } else if (!cancelled) { // a cancel found before expanding was reported above
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is no id to report, so both extras are left
                    // out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or filename ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME"));
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a saved copy of the playlist from the given file.
     *
     * @param filename     the file name
     * @param maxAgeMillis The maximum age in milliseconds of a saved playlist to be loaded.
     * @return the loaded playlist, or null if it could not be loaded
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Replaces the field so a cancel reaches this load rather than an earlier one.
        storage = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (storage != null) {
            try {
                // Taken before loading, so the age is measured from when the request started.
                long now = System.currentTimeMillis();
                storage.load(this, filename);
                if (storage.isCancelled() || storage.hasFailed())
                    result = null;
                else {
                    final long elapsed = now - storage.timestamp;
                    // A max age of 0 or less accepts any age; otherwise, with maxAge 86400000 and
                    // a timestamp 1000 ms before now, elapsed is 1000 and the playlist is FRESH,
                    // while a timestamp later than now gives a negative elapsed and STALE.
                    if (maxAgeMillis <= 0 || (elapsed >= 0 && elapsed <= maxAgeMillis)) {
                        result = storage.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        result = null;
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                result = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                result = null;
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Every call ends in exactly one outcome broadcast: PLAYLIST_SAVED, or ERROR with status
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here so onDestroy leaves the loader running while the save is in progress.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to be written and replaces any earlier load in the
            // field.
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null)
                return;
            else {
                try {
                    storage.save(this, filename);
                    saved = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    saved = false;
                }
            }
        }
        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        if (!saved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Carries the current status name, so receivers can tell which step failed, and only the ids
     * that are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.STATUS", status.name());
        if (filePath != null)
            errorIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", filePath);
        if (playlistId != null)
            errorIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Sent only after save returned without throwing and the status is SAVED.
     */
    private void broadcastPlaylistSaved(String filePath) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", filePath);
        broadcastManager.sendBroadcast(savedIntent);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences, so broadcasts and readStatus report the
        // same value.
        status = newStatus;
        writeStatus("STATUS", status);
    }

    /**
     * Writes a status to the shared preferences under the given key.
     *
     * @param key   the preference key
     * @param value the preference value
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
                "com.miritix.drtumi.Audio543521.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on this worker thread, so a readStatus call after it
                // returns sees the new status.
                editor.commit();
            }
        }
    }
}
