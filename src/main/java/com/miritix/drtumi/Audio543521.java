package com.miritix.drtumi;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so taps on rows reach onItemClick and long presses
 * reach onCreateItemContextMenu and then onContextItemSelected.
 */
public class Audio543521 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Both views are created in onCreate and are used without null checks by many handlers. The
     * layout manager is also where saveScrollPosition reads the first fully visible row and
     * restoreScrollPosition scrolls back to it.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These texts fill the track info dialog (id 2). showTrackInfo sets them, onPrepareDialog
     * reads them, and they go into the instance bundle and come back from it, so the dialog shows
     * the same content after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The dialog scroll view's vertical offset. onSaveInstanceState takes it from the live view,
     * onPrepareDialog reapplies it after layout, and showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It is non-null only while dialog 3 has a fetch
     * pending. It is saved as a parcelable, and when it comes back in onCreate the playlist is
     * reloaded with a max age of 0.
     */
    AudioItem trackInfoItem = null;
    /**
     * The running metadata task. It is cancelled with interruption from the progress dialog's
     * cancel listener and from onDestroy, and showTrackInfo and resetTrackInfoState clear it.
     */
    MetadataTask metadataTask;
    /**
     * isUrlChanged compares a live-stream URI with this value, and a URI equal to it gets empty
     * stream info without a network fetch. It is saved and restored with the instance state.
     * Because the field is volatile, a write from any thread is visible to the UI thread that
     * reads it.
     */
    volatile String lastBadUrl;
    /**
     * Stays -1 until onCreate looks it up once. The share actions pass it to AppInfo.getAppName to
     * build the fallback text that names the app.
     */
    int appLabelId = -1;
    /**
     * Set only by cacheConnection. Several cache actions call this service directly when it is
     * set, and otherwise send a plain intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null. This pairing stops a receiver from being
     * registered twice or left registered after stop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * The helper is static and so is shared by every instance of this activity; isParentReachable
     * asks it whether the parent screen can be reached.
     */
    private final static AndromoActivity.ParentNavigationHelper parentHelper =
            new AndromoActivity.ParentNavigationHelper();
    private static boolean firstRun = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView totalTimeView;
    private String statusText;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private View trackInfoView;
    /**
     * The playlist the list shows. It may be a different object from the service's playlist.
     * onServiceConnected replaces it with the service's copy when the two match, and play,
     * playTrack and the playlist manager broadcasts push it to the service.
     */
    private Playlist playlist;
    /**
     * Hold a set-as-sound request (1 ringtone, 2 notification, 3 alarm) while a permission prompt
     * or the write-settings screen is up; -1 means nothing is pending. The type doubles as the
     * permission request code that onRequestPermissionsResult switches on.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The active tint colors enabled controls and the inactive tint colors shuffle and repeat when
     * they are off. applyThemeColors replaces both values from the toolbar theme or from the
     * swatch title color.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * playTrack and onStart set serviceBinding when a bind begins, and serviceBound becomes true
     * once the connection arrives. onStart checks both, so it does not bind again while a bind is
     * still pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Switches for the long-press entries and for the share action bar item. Each starts true, and
     * each is checked again when its menu choice is handled.
     */
    private boolean showRingtone = true;
    private boolean showNotification = true;
    private boolean showAlarm = true;
    private boolean showShare = true;
    private boolean showShareMenu = true;
    /**
     * The display rotation recorded at the end of onCreate; it stays -1 if no default display is
     * returned.
     */
    private int rotation = -1;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * On connect, the now-playing area is refreshed, the pause blink restarts, and the two
     * playlists are reconciled. A non-empty service playlist that matches the local one replaces
     * the local object, so both sides share one current index. An empty or missing service
     * playlist is replaced by the local one. A non-empty service playlist that does not match is
     * left in place.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Both service connections cast the binder to ServiceBinder and read the
            // service from it. A binder of any other type fails here with ClassCastException.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused player makes the current time label blink, the same as the Paused branch of
            // AudioServiceReceiver does.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
                    // adopt the service's copy when it holds the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Whenever the activity takes over the service's playlist, errorCount is
                        // reset and auto-resume is turned off. The same pair of calls appears
                        // wherever this class hands a playlist to the service.
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                }
                // autoPlayTrack comes from the starting intent's "AutoPlayTrack" extra and takes
                // priority over autoPlayFirst. Both are cleared after one use, so a later
                // reconnect in onStart does not start playback again. playTrack also hands the
                // local playlist to the service, even when that service playlist did not match the
                // local one.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The icons use getShuffleMode and getRepeatMode, which prefer the values saved in
            // preferences over those of the playlist or the service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; the audioService reference stays until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };
    /**
     * After connecting, the cache service is switched to the shared file "audio_cache.dat", and
     * then mergeAndDelete is given this activity's own "Audio543521_cache.dat", in that order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio543521_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // cacheSession is dropped together with the binding.
            cacheSession = null;
        }
    };
    private AudioCacheApi cacheSession;
    private boolean cacheBound;
    private Toast toast = null;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private SyncCacheTask syncTask;
    /**
     * True when the resource track list is expandable. In that case the playlist is loaded,
     * expanded and saved through Audio543521_PlaylistManager rather than built directly, and
     * onStop and onRestart act on it. The flag is saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once the list and the service are both ready. onCreate sets it
     * false, and refreshList and onServiceConnected clear it after one use.
     */
    private boolean autoPlayFirst;
    /**
     * Each run of the blinker switches the current time label between visible and invisible.
     * stopBlinking stops it and leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    private boolean retainingInstance;
    /**
     * The runnable posts itself again after 1000 ms while the service reports playing, so the seek
     * bar and the time label move forward once a second. When the service is no longer playing the
     * chain ends until updateNowPlaying schedules it again.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                final int position = audioService.getCurrentPosition();

                // A position of -1 means the service has no position to report, and the label then
                // shows 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    private int toolbarColor;
    /**
     * While an expansion runs, the refresh action shows a progress view. If the expansion starts
     * before the menu exists, refreshPending records that, and onCreateOptionsMenu starts the
     * progress once the item is found. needRefreshAction decides whether the refresh item stays in
     * the menu at all.
     */
    private MenuItem refreshItem;
    private boolean refreshPending;
    private boolean needRefreshAction;
    /**
     * True while the info dialog (id 2) is up. Its OK button and its cancel listener clear it, and
     * it is saved so that a recreated activity reloads the playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * -1 means no track was asked for. refreshList and onServiceConnected each use it once and
     * then reset it.
     */
    private int autoPlayTrack = -1;

    public Audio543521() {
    }

    /**
     * Lower-cases the type name and appends "_event", which gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only MEDIA_MOUNTED counts as mounted; storage mounted read-only reports
     * MEDIA_MOUNTED_READ_ONLY and so returns false here.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, for example "Song
     * (Album, Artist)". Remote items get their URI appended. Without a title only the URI is used,
     * and the result is wrapped in R.string.listening_to; with nothing to name it is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String trackText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Other combinations: artist "A" with year "1999" and no album gives "T (A,
                // 1999)", a year alone gives "T (1999)", and no album, artist or year leaves the
                // title without brackets.
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // A remote item's URI follows the bracketed text after a single space. The length
                // check never adds a leading space here, because this branch starts with a
                // non-empty title.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackText = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    trackText = item.uri;
                }
            }
        }
        // The empty string is returned without the listening_to wrapper, so callers can test
        // length() == 0 and use the text that names the app instead.
        return (trackText.length() > 0) ? getString(R.string.listening_to, trackText) : trackText;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause commits the scroll position, along with the player state and current index
        // when there is a playlist.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * The flag is set when the activity is being recreated for a configuration change, and onPause
     * clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The playlist is not placed in the intent. It is set as Audio543521_PlaylistManager's static
     * current playlist before startService, and only the JSON file name travels as an extra. The
     * manager answers with a PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.miritix.drtumi.Audio543521.PlaylistManager.action.SAVE",
                null, Audio543521.this, Audio543521_PlaylistManager.class);
        saveIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543521_playlist.json");
        Audio543521_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On coming back from the background with an expandable list, the ad is reloaded and the
        // manager's saved status is read. EXPANDED triggers a new expansion, SAVED reloads the
        // file if it is no older than one day, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus status = Audio543521_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The controls strip takes the background color, and the title color becomes the active tint
     * through applyThemeColors, which is called even when the background color is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // A background color of -1 means none was found, and the controls keep their current background.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(backgroundColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * type is 1, 2 or 3, the same group ids the long-press menu uses. Without
     * WRITE_EXTERNAL_STORAGE, the method asks for that permission with type as the request code,
     * showing an explanation first when the system says one is due, and onRequestPermissionsResult
     * finishes the job. With the permission already granted, the sound is set at once.
     */
    private void setAsSound(int type, int position) {
        // Stored first, so the dialog callbacks, onActivityResult and onRequestPermissionsResult
        // can finish or drop this request later.
        pendingSoundType = type;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(
                                        Audio543521.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                break;
                            // showConfirmDialog gives the same listener to OK and Cancel, so
                            // Cancel arrives here as BUTTON_NEGATIVE and drops the pending
                            // request, just as the back-press cancel listener does.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // A type outside 1 to 3 sets nothing, but the pending fields are still cleared.
            switch (type) {
                case 1:
                    setTrackSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing maxAgeMilliseconds as the allowed age:
     * one day in normal use and 0 when track info was showing or being fetched. The answer is
     * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.miritix.drtumi.Audio543521.PlaylistManager.action.LOAD", null,
                Audio543521.this, Audio543521_PlaylistManager.class);
        loadIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543521_playlist.json");
        loadIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    // Carries the current track position over from the service's playlist and hands the new playlist to the service.
    private void syncServicePlaylist(final Playlist playlist) {
        if (Audio543521.this.audioService != null && playlist != null) {
            Playlist servicePlaylist =
                    Audio543521.this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very playlist object, the index
                // is not carried over and only the player state is copied.
                if (!servicePlaylist.isIdenticalTo(Audio543521.this.playlist)) {
                    // When the new playlist is a different playlist, the method returns before
                    // setPlaylist, so the service keeps the list it is playing.
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the item the service
                    // is playing. Otherwise the playing item is looked up in the new list, first
                    // with indexOf and then by URI with indexOfUri. With no playing item the
                    // position becomes -1.
                    int position = servicePlaylist.getCurrentIndex();
                    if (position == -1 || !AudioItem.areSameTrack(
                            servicePlaylist.getItem(position),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem =
                                Audio543521.this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            position = playlist.indexOf(currentItem);
                            if (position == -1) {
                                position = playlist.indexOfUri(
                                        currentItem.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index that is not valid for the new list, -1 included, leaves the new
                    // list's current index as it was.
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The player state is copied whenever the service has a playlist, including when
                // it holds the identical object.
                playlist.playerState = Audio543521.this.audioService.getState();
            }
            Audio543521.this.audioService.setPlaylist(playlist);
            Audio543521.this.audioService.errorCount = 0;
        }
    }

    /**
     * Called when a metadata lookup ends, with stream info or with empty info. The pending fetch
     * is cleared at once. Then a handler post on the UI thread closes the progress dialog (id 3),
     * fills the info fields and opens the info dialog (id 2). Artist, album and year are blanked,
     * so this path shows only the title, the stream block and the description.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // The test uses ==, so it matches only the exact object that empty() returns;
                    // any other ShoutcastInfo goes into the full stream block.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    } else {
                        // The song title follows a blank line. Example: item title "Radio" and
                        // song "Tune" give "Radio", an empty line, then "Tune".
                        String endl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + endl + endl + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value reads as online. The
                        // listener, peak, maximum and bitrate lines follow, one per line.
                        String status = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline);
                        shoutcastText = status + endl + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) +
                                endl + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                endl + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                endl + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * Play hands the local playlist to the service before sending the PLAY intent, so pressing
     * play always makes this list the active one, starting at its current index (or 0 without a
     * playlist). Pause and stop go to the service only when it is connected.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent serviceIntent =
                        new Intent(audioService.getPlayAction(), null, Audio543521.this,
                                audioService.getClass());
                serviceIntent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, Audio543521.this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        Audio543521.this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service only when this list is the active one.
            // Otherwise they only move the local playlist's cursor and redraw the rows, and with
            // no playlist at all they show an error toast.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        Audio543521.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio543521.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null,
                        Audio543521.this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Audio543521.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle switches between SEQUENTIAL and SHUFFLE. Repeat goes OFF, then ONE_TRACK,
            // then ALL_TRACKS, then back to OFF. Each change shows a toast that names the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareMenu) {
            MenuItem share =
                    menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(
                            MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable lists. If an expansion began before the
        // menu was built, refreshPending is true, and the progress view starts now that
        // refreshItem is known.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu,
                false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running metadata task with interruption and drops the service reference; the
     * service binding itself is released in onStop.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle and repeat modes are stored in this named private preference file. It is
     * separate from getPreferences, which holds the scroll state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.miritix.drtumi.AudioActivity",
                android.content.Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns null only when getSharedPreferences does; otherwise it falls back
     * to OFF. So the playlist and service values are read only in that null case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // A stored name that is not a constant of the enum makes valueOf throw
            // IllegalArgumentException. The same applies to the shuffle mode below.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    /**
     * True only when the service and the local playlist both exist and isSamePlaylist says they
     * match. The seek bar, the pause button, service-routed previous and next, and every
     * AudioServiceReceiver update depend on this test.
     */
    private boolean isPlaylistActive() {
        if (audioService == null || playlist == null) return false;
        return playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS became a runtime-approved setting in API 23 (M). Before that it was granted
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A device that reports PHONE_TYPE_NONE, such as a tablet without a cellular radio, counts as
     * having no telephony, while a missing TelephonyManager counts as having it. The answer hides
     * the ringtone entry and stops a ringtone from being set.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (TelephonyManager.PHONE_TYPE_NONE == tm.getPhoneType()) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Needs a connected cache service and a non-empty name. The answer is whether a file exists at
     * the path the cache service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A playlist object carrying the storage key, the current modes and this activity's class name
     * is made the manager's current playlist. The four resource array ids, the file name and a
     * save-after-expanding request go as extras. The refresh progress runs until PLAYLIST_EXPANDED
     * or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.drtumi.Audio543521.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543521_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio543521/playlist_3";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio543521_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio543521_track_files);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio543521_track_titles);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio543521_track_descriptions);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio543521_track_types);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543521_playlist.json");
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Puts a progress layout in place of the refresh action. If the menu has not been inflated
     * yet, refreshPending is set so that onCreateOptionsMenu can start the progress later.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Always clears the pending flag, so a progress request made before the menu appeared is also
     * dropped.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshPending = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * RecyclerView.NO_POSITION means no row is fully visible, for example while a tall row is scrolled half off screen.
     * The top row is saved instead.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) return;
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }

        // getPreferences uses the activity's own private file, so "listIndex" and the other keys
        // here cannot clash with the mode keys in getPrefs.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", position);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playerState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit writes synchronously, so the values are stored before onPause returns.
                ed.commit();
            }
        }
    }

    /**
     * Falls back to row 0 when nothing has been saved. A missing layout manager skips the scroll.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        int savedIndex = prefs.getInt("listIndex", 0);
        if (layoutManager != null) {
            layoutManager.scrollToPosition(savedIndex);
        }
    }

    /**
     * On first use it creates the adapter, with this activity as all three listeners; after that
     * it hands the playlist to the existing adapter. A pending auto-play runs only when the
     * service is stopped, or paused on another list, so a list already playing or paused here is
     * not restarted. autoPlayTrack is used up even when nothing plays.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543521));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            restoreScrollPosition();

            // Auto-play needs both the service and a playlist. When either is missing the requests
            // stay set, and onServiceConnected can honour them later.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !active)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (autoPlayFirst) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !active)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543521_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio543521_activity_title);
        // The controls come from a ViewStub. setInflatedId(NO_ID) keeps the inflated root's own id
        // instead of giving it the stub's id. A null result hides the stub.
        final ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons switches their visibility
        // often; the other buttons are only wired to onClick.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev =
                (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next =
                (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat =
                (ImageButton) findViewById(
                        R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)
                findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app label id is looked up only once, while it is still -1.
        if (appLabelId == -1) {
            appLabelId =
                    com.miritix.drtumi.AppInfo.getAppLabelId(this);
        }

        boolean gettingTrackInfo = false;
        // Restores the dialog texts, the title, the menu flags and the expandable flag, reading
        // the keys that onSaveInstanceState wrote.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored title is shown straight away, so the controls are not blank while
                // the service connection is still pending.
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        if (startingIntent != null) {
            // An absent extra, or -1, means no auto-play.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // When the manager is not already loading or expanding for this activity, the list source
        // is chosen here. Expandable lists load from the saved file, with max age 0 if the info
        // dialog was showing or being fetched. Other lists are built directly from the four
        // resource arrays and shown at once.
        if (!Audio543521_PlaylistManager.isLoadingOrExpanding(Audio543521.this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio543521_track_types,
                    R.array.Audio543521_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio543521/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(Audio543521.this,
                        R.array.Audio543521_track_files,
                        R.array.Audio543521_track_titles,
                        R.array.Audio543521_track_descriptions, R.array.Audio543521_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is still busy, no new request is sent; the PLAYLIST_LOADED or
            // PLAYLIST_EXPANDED broadcast delivers the list. Without saved state the flags are
            // worked out again here, and with saved state they came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        Audio543521.this, R.array.Audio543521_track_types,
                        R.array.Audio543521_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio543521_PlaylistManager.isExpanding(Audio543521.this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the display rotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme, until
        // onToolbarSwatchReady supplies a title color.
        applyThemeColors(-1);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog only while it is showing. At other times
        // no offset is written, and onCreate then reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * -1 means no title color: the active color is taken from the toolbar theme's primary text and
     * stays unchanged when that theme attribute is missing.
     */
    private void applyThemeColors(int titleColor) {
        if (titleColor == -1) {
            int attrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, attrResId));
            }
        } else {
            activeColor = titleColor;
        }

        // inactiveColor starts out equal to activeColor and changes only when the toolbar theme
        // attribute exists, in which case ThemeUtils derives it from the theme and the active
        // color.
        inactiveColor = activeColor;
        int attrResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attrResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, attrResId), activeColor);
        }

        // Playback buttons and time texts take the active color, and shuffle and repeat take the
        // inactive one. updateShuffleIcon and updateRepeatIcon later switch those two to active
        // when they are on.
        ImageView playImageView =
                (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView =
                (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle =
                (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView time =
                (TextView) findViewById(
                        R.id.time_current);
        if (time != null) {
            time.setTextColor(activeColor);
        }

        ImageView prevImageView =
                (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView =
                (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleImageView =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks, in this order, that storage is mounted, that a playlist exists, that the index is
     * valid, that the item is not a live stream, and that the device has telephony when setting a
     * ringtone; each failure shows its own toast. On success, SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type, and its result comes back as a
     * broadcast that onStart subscribes to.
     */
    private void setTrackSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(Audio543521.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(Audio543521.this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(Audio543521.this,
                                    SetRingtoneService.class);
                            intent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.miritix.drtumi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(Audio543521.this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio543521.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio543521.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the three RingtoneManager types into display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(resId);
    }

    /**
     * The group id says which action was picked (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and the item id carries the row position; onContextItemSelected reads both back. A
     * null item still gets the sound and share entries, but not the info entry.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        final int itemId = item.getItemId();
        // The repeat items need a playlist. Without one they are left unhandled and pass to super.
        if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            } else {
                handled = false;
            }
        } else if (itemId == R.id.shuffle_mode_on) {
            // The shuffle items apply the mode but report themselves unhandled, so
            // super.onOptionsItemSelected also runs for them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(Audio543521.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (itemId == R.id.share) {
            // The share text prefers the service's now-playing text, ignored when it equals the
            // no-track text, followed by the URI of a remote current item. Without a service track
            // it is built from the list's current item, and if it is still empty it names the app.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, com.miritix.drtumi.AppInfo.getAppName(
                        Audio543521.this, appLabelId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, Audio543521.this, audioService.getClass()));
            }
        } else if (itemId == R.id.refresh) {
            // The scroll position is saved before the expansion replaces the list, and refreshList
            // scrolls back to it afterwards.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
        } else {
            handled = false;
        }
        // super runs only for items this method left unhandled.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist. The service's list is
     * reshuffled unless hasSameOrder reports that it already matches the local list. A null
     * message, as from the menu, shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // The service's playlist is updated even when it is a different playlist from the local
        // one, so the mode reaches whatever list is playing.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        // The mode is saved under "PLAYLIST_MODE", which getShuffleMode reads first on every later
        // call.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE changes only the tint and keeps the current drawable. SEQUENTIAL and any other value
     * reset the drawable and dim it.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode goes to the service first and then to the local list. It is saved under
     * "REPEAT_MODE", which getRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable. ALL_TRACKS and OFF both use the plain repeat
     * drawable and differ only in tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(
                            ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * One Toast is kept and reused, so quick repeated taps replace its text instead of lining up
     * new toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The item id is the row position, and -1 goes to super. Groups 1 to 3 set a sound, first
     * sending the user to the write-settings screen when the app cannot write system settings.
     * Group 4 shares, 6 fetches track info, and 11 to 19 drive playback and the cache.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        final int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                // Each sound group also checks its own show flag, so a choice whose entry is
                // switched off does nothing.
                case 1:
                    if (showRingtone) {
                        if (canWriteSettings()) {
                            setAsSound(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;

                case 2:
                    if (showNotification) {
                        if (canWriteSettings()) {
                            setAsSound(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;

                case 3:
                    if (showAlarm) {
                        if (canWriteSettings()) {
                            setAsSound(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;

                // Shares the text that getNowPlayingText builds for this row, or the app-name text
                // when that is empty. A missing item or playlist shows a toast and starts no
                // activity.
                case 4:
                    if (showShare) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            com.miritix.drtumi.AppInfo.getAppName(
                                                    Audio543521.this, appLabelId));
                                }
                                intent = new Intent(
                                        Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(Audio543521.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio543521.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Download and play: builds a PLAY PendingIntent that carries the index, the
                // playlist id, the manager prefix, an optional title and a nested PendingIntent
                // that reloads the saved playlist. That intent is given to the cache service's
                // download. When the service is not connected, a DOWNLOAD intent with AUTOPLAY
                // true carries it instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets a new request code from IdGenerator.
                                    // PendingIntents that differ only in their extras are
                                    // otherwise matched to an existing one, and that one would be
                                    // reused.
                                    int requestId =
                                            IdGenerator.nextId();
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.miritix.drtumi.audio.action.PLAY",
                                            null, Audio543521.this, AudioService.class);
                                    playIntent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", index);
                                    playIntent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
                                    if (playlist != null) {
                                        playIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_ID",
                                                playlist.id);
                                    }
                                    playIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio543521_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.miritix.drtumi.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio543521_PlaylistManager.createLoadIntent(Audio543521.this, "Audio543521_playlist.json");
                                    playIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(Audio543521.this,
                                                    IdGenerator.nextId(),
                                                    loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(Audio543521.this,
                                            requestId, playIntent, 0);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(audioItem.uri, false, true,
                                                    pendingIntent);
                                        } else {
                                            Intent cacheIntent =
                                                    new Intent("com.miritix.drtumi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.miritix.drtumi.extra.FROM_URI",
                                                    audioItem.uri);
                                            cacheIntent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.miritix.drtumi.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(cacheIntent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(Audio543521.this,
                                                R.string.error_unable_to_start_audio_service,
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Queues a download without auto-play, again with a plain intent when the cache
                // service is not connected. Live streams and items that cannot be downloaded are
                // skipped.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    if (audioCacheService != null) {
                                        audioCacheService.queueDownload(audioItem.uri);
                                    } else {
                                        Intent cacheIntent =
                                                new Intent("com.miritix.drtumi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.miritix.drtumi.extra.FROM_URI",
                                                audioItem.uri);
                                        cacheIntent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", false);
                                        startService(cacheIntent);
                                    }
                                }
                            }
                        }
                    }
                    break;

                // Cancelling a download needs a connected cache service; without one the choice
                // does nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both groups play the chosen row through playTrack.
                case 15:
                case 14:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop (group 17) act only when this row is the current one in the
                // active list, so long-pressing another row cannot stop unrelated playback.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent =
                                    new Intent(audioService.getPauseAction(), null, Audio543521.this,
                                            audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    Audio543521.this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;

                // Restarts from zero. For the playing row the player seeks to 0 and the stored
                // progress is reset. For other rows only the cache's stored progress is reset,
                // which needs a connected cache service. The rows redraw only if something was
                // reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean positionReset = false;
                        if (activePlaylist && playlist.isCurrentIndex(index)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            }
                            positionReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(index), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached file, using a DELETE intent when the cache service is not
                // connected.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("com.miritix.drtumi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.miritix.drtumi.extra.FROM_URI",
                                        audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;

                // Stores the item and shows the progress dialog. onPrepareDialog for id 3 then
                // starts the matching metadata task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * OK opens the system's modify-system-settings screen for this package with request code 50.
     * onActivityResult checks the permission again and, when it is granted, runs setAsSound again
     * with the pending type and row.
     */
    private void requestWriteSettings(int soundType, int position) {
        pendingSoundType = soundType;
        pendingTrackIndex = position;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse(
                                "package:com.miritix.drtumi"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * One listener serves both OK and Cancel, and callers tell them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE. Back-press and outside taps reach the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * resultCode is not examined. For request 50 only the current canWriteSettings answer decides
     * whether the pending sound is set or the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    setAsSound(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types from setAsSound, and each sets the sound for
     * pendingTrackIndex only when the first result is a grant. The pending fields are cleared in
     * every case, after a denial too, and other codes go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Moves the local cursor and then looks the item up through the adapter, so refreshList must
     * have set an adapter first. With no item or no service, nothing is sent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // The adapter is fetched without a null check on recyclerView, so this must run after
        // onCreate.
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = playlistAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, Audio543521.this,
                            audioService.getClass());
            serviceIntent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            // titleView is set to null so that updateNowPlaying writes the new track's title
            // instead of keeping the old one.
            titleView = null;
            // When the connection is not up yet, the same PLAY intent is used to bind, and
            // onServiceConnected refreshes the display once it arrives.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Pause is shown only when the service is playing this list. Exactly one of the two buttons is
     * visible after each call.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With this list active, the seek bar's maximum is the service duration and the position is
     * read once. The title is refreshed only when none is shown or it shows the no-track text, and
     * seekUpdater is scheduled while playing. Otherwise the controls reset to 0:00, the no-track
     * text and the play button, and blinking stops.
     */
    private void updateNowPlaying() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Dragging the seek bar seeks the player only for the active list, but the time
                // label follows the thumb either way. Programmatic progress changes pass fromUser
                // false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayButtons(audioService.isPlaying());
                return;
            }
            // Reached when there is no active list or no service. Rows redraw so that none of them
            // still shows a playing state.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Binding uses a START action intent; BIND_AUTO_CREATE creates the service if it is not
     * running.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Skipped while a bind from playTrack or an earlier onStart is still pending, so only one
        // connection is requested at a time.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.miritix.drtumi.audio.action.START", null,
                    Audio543521.this, AudioService.class);
            intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent through
        // it inside this app's process arrive.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.drtumi.broadcast.STATE_CHANGED");
            filter.addAction("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.miritix.drtumi.broadcast.POSITION_CHANGED");
            filter.addAction("com.miritix.drtumi.broadcast.TRACK_CHANGED");
            filter.addAction("com.miritix.drtumi.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.drtumi.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.miritix.drtumi.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver,
                        filter);
            }
        }
        // Runs now with whatever service reference is left from earlier, and runs again from
        // onServiceConnected once the new connection arrives.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved unless the manager is already saving or expanding, because
        // the expand request already asks for a save afterwards.
        if (playlistExpandable && !Audio543521_PlaylistManager.isSavingOrExpanding(Audio543521.this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds only when bound. serviceBinding is cleared together with serviceBound, so the
        // next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again on return.
        // stopRefreshProgress also clears any deferred progress request.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Managed dialogs: onCreateDialog runs once per id until removeDialog discards that id, and
     * onPrepareDialog runs on every showDialog. Dialog 3 is an indeterminate progress dialog, and
     * dialog 2 wraps a newly inflated info view that is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog = null;
        switch (dialogId) {
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling interrupts the task, clears the pending item and calls
                // removeDialog(3), so the next showDialog(3) builds a new progress dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            // Every way of closing the dialog clears showingTrackInfo, so a later recreation does
            // not open it again.
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                dialog =
                        builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled again from the trackInfo fields on each show. Each section (artist,
     * album, year, stream info, description) shows its heading, divider and text together, or
     * hides all three when its text is null or empty.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        if (dialogId == 2) {
            // Nothing is updated when showingTrackInfo is false or the view was never inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleTextView =
                    (TextView) trackInfoView.findViewById(
                            R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
            }

            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine =
                    trackInfoView.findViewById(R.id.artist_line);
            TextView artistTextView =
                    (TextView) trackInfoView.findViewById(
                            R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine =
                    trackInfoView.findViewById(R.id.album_line);
            TextView albumTextView =
                    (TextView) trackInfoView.findViewById(
                            R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }

            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearTextView =
                    (TextView) trackInfoView.findViewById(
                            R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastTextView =
                    (TextView) trackInfoView.findViewById(
                            R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setText(trackInfoShoutcast);
                    shoutcastTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastTextView != null) {
                    shoutcastTextView.setVisibility(View.GONE);
                }
            }

            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionTextView =
                    (TextView) trackInfoView.findViewById(
                            R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // scrollTo is posted so that it runs after the new text has been laid out; an
                    // immediate call would be limited by the old content height. The saved offset
                    // is applied again only when a description is shown.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (dialogId == 3) {
            // Live streams are fetched over the network unless the URI equals lastBadUrl, in which
            // case empty stream info is shown straight away. Files and assets read their tags
            // through the callback.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (!isUrlChanged(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        trackInfoItem = item;
                        UrlTrackInfoCallback callback =
                                new UrlTrackInfoCallback(this, item);
                        UrlMetadataTask task =
                                new UrlMetadataTask(
                                        callback);
                        metadataTask = task;
                        // The URI is the only task parameter, and the result returns through
                        // UrlTrackInfoCallback.
                        task.execute(new String[]{item.uri});
                    }
                } else {
                    trackInfoItem = item;
                    FileTrackInfoCallback callback =
                            new FileTrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask assetTask =
                                new AssetMetadataTask(callback);
                        String address;
                        metadataTask = assetTask;
                        try {
                            address = item.uri;
                            // Asset paths are prefixed with the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String parent = (playlist != null) ? playlist.folder : null;
                            if (parent != null && !"".equals(parent)) {
                                address = parent + "/" + address;
                            }
                            AssetFileDescriptor fd =
                                    getAssets().openFd(address);
                            assetTask.execute(new AssetFileDescriptor[]{fd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileMetadataTask task =
                                new FileMetadataTask(
                                        callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A prepare with no pending item, such as after the fetch was cancelled, closes
                // dialog 3 and shows a message instead.
                if (handler != null) {
                    handler.post(new ClearTrackInfoRunnable(this));
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadUrl. A null lastBadUrl makes every non-null
     * URI count as changed, and a null URI is never changed.
     */
    private boolean isUrlChanged(String uri) {
        return uri != null && !uri.equals(lastBadUrl);
    }

    /**
     * Ticks the submenu entry that matches the current modes, which getShuffleMode and
     * getRepeatMode take from preferences first.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem =
                menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL ticks the "on" entry.
                int subitemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = submenu.findItem(subitemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int subitemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        subitemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        subitemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subitemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem repeatItem = submenu.findItem(subitemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Both time setters look their view up on first use and keep it; a missing view makes the call
     * do nothing.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)
                    findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)
                    findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in the instance
     * state and compared with the no-track text in several places.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)
                    findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION for a row that is being removed, are
     * ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.drtumi.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.miritix.drtumi.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns service broadcasts into control updates. Each broadcast is ignored unless this list is
     * the service's active list, so playback of another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) return;
            if ("com.miritix.drtumi.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.miritix.drtumi.extra.STATE");
                intent.getIntExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or is not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Resets progress, shows play and stops blinking. The title is blanked unless
                    // it already shows the no-track text, which is left in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;

                    // A pause shows play and starts the blinking time label, which the Preparing,
                    // Playing and Stopped branches stop.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // Shows pause before playback has actually begun and resets the time. A title
                    // from the service replaces the current one.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }
                // Rows redraw after every state change, so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.drtumi.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.drtumi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no-track text. While the service is stopped, any title
                // other than the no-track text is blanked instead of showing the new text.
                String text = intent.getStringExtra("com.miritix.drtumi.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                    } else {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.miritix.drtumi.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.miritix.drtumi.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String message = intent.getStringExtra("com.miritix.drtumi.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's static current playlist, apply the saved modes
     * again, sync the service's index and state, rebuild the list, and update the icons. LOADED
     * also saves again and refreshes the now-playing area, NOT_LOADED falls back to expanding from
     * resources, and EXPANDED and ERROR_EXPANDING stop the progress view.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is computed before the playlist field is replaced, so it compares
                // the service against the playlist shown before the load. It is true when the
                // service has no playlist or already holds this one.
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543521_PlaylistManager.getCurrentPlaylist();

                // A null playlist leaves the screen unchanged.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back through the manager right away.
                    savePlaylist();
                    // syncServicePlaylist skips setPlaylist when the new list is a different
                    // playlist from the service's list. This second push covers the case where the
                    // service had no list or was following the list shown before.
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                    updateNowPlaying();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved file cannot be used, the list is rebuilt from resources. The
                // expansion's own PLAYLIST_EXPANDED broadcast then delivers it.
                expandPlaylist();
            } else if ("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543521_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }
                // Stopped whether or not a playlist came back, so the progress view never stays on
                // after an expansion.
                stopRefreshProgress();
            } else if ("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.miritix.drtumi.Audio543521.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING acts, stopping the progress view. valueOf throws on a
                // status name that is not a PlaylistStatus constant.
                String statusName = intent.getStringExtra("com.miritix.drtumi.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * A background pass that matches each playlist item's cache entry to the current settings and
     * playback. Offline entries lose the flag when kept files are off or the file is gone.
     * DOWNLOADED entries gain the flag when kept and present, and otherwise drop to NONE. QUEUED
     * entries are queued again under auto-download, stale PLAYING or STREAMING entries become
     * STOPPED, and the current track is marked by player state.
     */
    final class SyncCacheTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground dereferences it without a check.
         */
        Audio543521 audio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listChanged = false;
            if (audio.playlist != null &&
                    audio.audioCacheService != null) {
                // keepCached turns off the cached flag wholesale when caching is disabled.
                // autoDownload is the auto-download setting and controls
                // re-queueing.
                boolean keepCached = CachePolicy.isKeepCachedFilesEnabled();
                boolean autoDownload =
                        CachePolicy.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean samePlaylist =
                            audio.playlist.isSamePlaylist(audio.audioService.getPlaylist());
                    // When the service plays another list, currentItem is AudioItem.empty(). Every
                    // current-track test below also requires samePlaylist, so no row is treated as
                    // current.
                    AudioItem currentItem = samePlaylist
                            ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = audio.playlist.getCount();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = audio.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentTrack = item.isSameTrack(currentItem);
                        // Only items the cache already knows are reconciled; unknown URIs are
                        // skipped apart from the current-track marking below.
                        if (audio.audioCacheService.contains(uri)) {
                            CacheItem cacheItem =
                                    audio.audioCacheService.getCacheItem(uri);
                            if (cacheItem.offline) {
                                if (!keepCached ||
                                        !audio.hasCachedFile(cacheItem.fileName)) {
                                    audio.audioCacheService.setItemFlag(uri, false);
                                    listChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepCached &&
                                        audio.hasCachedFile(cacheItem.fileName)) {
                                    audio.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry is queued again only if the item can be downloaded
                            // and is not a live stream.
                            if (autoDownload &&
                                    state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audio.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING) {
                                // Playing or streaming marks on any row other than the current
                                // track of the active list are turned into STOPPED.
                                if (!samePlaylist || !isCurrentTrack) {
                                    audio.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }
                        }
                        // The current track's state follows the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused, and unchanged otherwise.
                        if (samePlaylist && isCurrentTrack) {
                            if (audio.audioService.isPlaying()) {
                                if (audio.audioService.isStreaming()) {
                                    audio.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audio.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                listChanged = true;
                            } else if (audio.audioService.isPaused()) {
                                audio.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                listChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the offline-flag and DOWNLOADED rules run, and
                    // playback states are left as they are.
                    int itemCount = audio.playlist.getCount();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) break;
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem =
                                        audio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.offline) {
                                    if (!keepCached ||
                                            !audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(uri, false);
                                        listChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepCached &&
                                            audio.hasCachedFile(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        audio.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return listChanged;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged =
                    (Boolean) result;
            // The result is the Boolean boxed from listChanged. Rows redraw only when something
            // changed and the task was not cancelled.
            if (!isCancelled() && listChanged.booleanValue() && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Clears the in-flight track info fetch, so onSaveInstanceState no longer saves it.
     */
    void resetTrackInfoState() {
        metadataTask = null;
        trackInfoItem = null;
    }

    /**
     * Turns missing track info texts into empty strings; dialog 2 fills its views from them.
     */
    void applyTrackInfo() {
        trackInfoTitle = trackInfoTitle != null ? trackInfoTitle : "";
        trackInfoArtist = trackInfoArtist != null ? trackInfoArtist : "";
        trackInfoAlbum = trackInfoAlbum != null ? trackInfoAlbum : "";
        trackInfoYear = trackInfoYear != null ? trackInfoYear : "";
        trackInfoShoutcast = trackInfoShoutcast != null ? trackInfoShoutcast : "";
        trackInfoDescription = trackInfoDescription != null ? trackInfoDescription : "";
    }

    /**
     * New track info always opens scrolled to the top.
     */
    void prepareTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }
}
