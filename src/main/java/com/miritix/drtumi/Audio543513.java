/*
 * Runs a playlist screen: it binds to AudioService for playback, shows a Playlist in a
 * RecyclerView through PlaylistAdapter, and mirrors the service's state into a seek bar, time
 * labels, a title line and play/pause buttons. The playlist is either built at once from resource
 * arrays or loaded and expanded by the Audio543513_PlaylistManager service. That service reports
 * back through local broadcasts that PlaylistManagerReceiver turns into a new list for the screen
 * and, when it matches, for the playback service. Commands go out as Intents sent with
 * startService. Shuffle and repeat modes live in a shared preferences file and are reapplied to
 * every list that arrives. Binding and receiver registration happen in onStart and are undone in
 * onStop, so the service reference and cached views can be null outside that window and most
 * methods check for it.
 */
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
 * Activity that is its own click, row-click and row context-menu listener, so the music control
 * buttons and every PlaylistAdapter row report back into onClick, onItemClick and
 * onCreateItemContextMenu in this class.
 */
public class Audio543513 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Managed dialog ids for showDialog and removeDialog. The progress dialog (3) starts a
     * metadata fetch in onPrepareDialog, and showTrackInfo later removes it and opens the track
     * info dialog (2).
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * chooses between loading and building in onCreate, makes onStop save the list, lets onRestart
     * reload it, and survives restarts through the instance state.
     */
    private boolean playlistExpandable;
    /**
     * The list shown here. onServiceConnected replaces it with the service's own instance when
     * both describe the same playlist, so index and state changes made by the service show up here
     * without copying.
     */
    private Playlist playlist;
    /**
     * Together with serviceBinding this guards bindService: onStart binds only when both are
     * false, and onStop unbinds when either is true and then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    /**
     * Connection for AudioService. On connect it reconciles this screen's playlist with the one
     * the service holds and then starts any auto-play the launching Intent asked for.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference that can yield null, which is why each use of
            // audioService below is checked first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI refresh comes before the playlist reconciliation, so it reflects whatever
            // list the service already held; later broadcasts and refreshes correct it once the
            // lists are merged.
            refreshPlaybackUi();
            if (audioService != null) {
                // A paused service on this screen's playlist makes the current-time label blink,
                // which is the same signal the Paused broadcast gives.
                if (isActivePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // A service with no playlist, or an empty one, is handed this screen's list. Its error
            // count is reset and auto-resume is turned off so that adopting the list does not
            // restart anything on its own.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist == null) || (servicePlaylist.getCount() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // When the service already plays the same playlist, the screen adopts the
                    // service's object and repoints the adapter at it, so both share one index and
                    // one state. A different playlist in the service is left alone and keeps
                    // playing.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track index from the launching Intent wins over the generic pending
                // flag, which starts from track 0. Both are cleared so the auto-play fires once
                // per launch; refreshList clears them the same way when it runs first.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Icons are drawn from the stored modes rather than from the service, because
            // getShuffleMode and getRepeatMode read the preferences first.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only the flag is cleared here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }
    };
    private AudioCacheService cacheService;
    /**
     * Connection for AudioCacheService. While it is connected, the context-menu handlers call the
     * cache service directly instead of sending it Intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // The service is first switched to the shared cache file and only then given this
            // screen's own cache file to merge, so the merge is made against the shared store.
            cacheService.switchCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio543513_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // The cache session is dropped along with the connection, so nothing is handed to a service
            // that has gone away.
            cacheBound = false;
            cacheSession = null;
        }
    };
    private boolean cacheBound;
    private AudioCacheApi cacheSession;
    private static boolean enabledByDefault = true;
    /**
     * Last toolbar background colour reported by onToolbarSwatchReady; -1 values are never stored,
     * so it holds the most recent real swatch.
     */
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Both colours start from the same placeholder value and are replaced by applyThemeColors,
     * which runs at the end of onCreate and again whenever the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Obtained in onCreate. The three receivers are registered in onStart and unregistered in
     * onStop through this manager, so they only hear broadcasts from inside this app process.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Feature switches read by the context menu builder and handler; each one both hides its menu
     * entry and blocks the matching action if it is selected anyway.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Set in onCreate; many methods reach the adapter through recyclerView without a null check,
     * so they rely on onCreate having run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Mirrors the last text passed to setTrackTitle. Comparing it with the no_track string tells
     * whether a real title is on screen, which decides whether broadcasts may overwrite or blank
     * it; it is also kept across restarts.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Second permission step before a track becomes a system sound. Type 1, 2 or 3 means ringtone,
     * notification or alarm, and it doubles as the permission request code. Type and row index are
     * parked in the pending fields so onRequestPermissionsResult knows which track to use once the
     * user answers. With storage access already granted it acts at once and clears the pending
     * fields.
     */
    private void requestSoundPermission(final int type, final int index) {
        pendingPermissionCode = type;
        pendingTrackIndex = index;
        // Setting a sound needs write access to external storage, because SetRingtoneService is
        // given the item and the playlist folder to work from.
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // Permission has not been granted yet
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user accepts it.
                String explanationText = getResources().getString(R.string.file_save_permission_request);
                // The rationale dialog shows first, and the system prompt is only raised when the
                // user taps OK; any other button, or a cancel, forgets the pending request.
                showPermissionDialog(
                        explanationText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the stored type, so 1, 2 or 3 comes
                                        // back to onRequestPermissionsResult and selects ringtone,
                                        // notification or alarm there.
                                        ActivityCompat.requestPermissions(Audio543513.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or an outside tap also clears the pending pair, so a later
                                // onActivityResult cannot act on a stale track index.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Already granted: the type code maps straight to the RingtoneManager constant. Codes
            // other than 1 to 3 do nothing but still clear the pending fields.
            switch (type) {
                case 1:
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds the share text from the item's tags. Title "Intro" with artist "Band" gives "Intro
     * (Band)". Adding album "Live" gives "Intro (Live, Band)". An item with a shareable URI has it
     * appended after a space. Without a title, the URI alone is used. The result is passed through
     * R.string.listening_to; with nothing to name, or a null item, it is empty.
     */
    private String buildListeningText(AudioItem item) {
        String sourceText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // The bracket is added only when at least one tag is present, so an item with just
                // a title yields the plain title.
                if (hasAlbum || hasArtist || hasYear) {
                    String tagString = title + " (";
                    if (hasAlbum) {
                        tagString = tagString + album;
                        if (hasArtist) {
                            tagString = tagString + ", " + artist;
                        }
                        if (hasYear) {
                            tagString = tagString + ", " + year;
                        }
                    } else if (hasArtist) {
                        tagString = tagString + artist;
                        if (hasYear) {
                            tagString = tagString + ", " + year;
                        }
                    } else if (hasYear) {
                        tagString = tagString + year;
                    }
                    title = tagString + ")";
                }
                if (item.isRemote()) {
                    sourceText = ((title.length() > 0) ? title + " " : title) + item.uri;
                } else {
                    sourceText = title;
                }
            } else {
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    sourceText = item.uri;
                }
            }
        }
        // An empty result stays empty rather than being formatted, so the share handlers can
        // detect it and fall back to the app name instead.
        return (sourceText.length() > 0) ? getResources().getString(R.string.listening_to, sourceText) : sourceText;
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid and item found,
     * item not a live stream, and, for ringtones only, a phone radio on the device. The first
     * failed check shows a long toast naming the problem. When all pass, SetRingtoneService is
     * started with the item, the playlist folder and the RingtoneManager type, and its outcome
     * comes back as a local broadcast to SetRingtoneReceiver.
     */
    private void setTrackAsSound(int index, int type)
    {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    // Live streams are refused for all three sound types, with a message built
                    // from getSoundTypeName.
                    if (item.type.isLiveStream()) {
                        String name = getSoundTypeName(type);
                        String msg = getResources().getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type is blocked on devices without telephony;
                        // notification and alarm sounds still go ahead there.
                        if (!hasPhone() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.miritix.drtumi.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String msg = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                }
            } else {
                String msg = getString(R.string.error_no_playlist);
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for anything other than the three RingtoneManager types, so
            // this path relies on callers passing one of those.
            String name = getSoundTypeName(type);
            String msg = getResources().getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Inflated afresh each time the track info dialog is created. onPrepareDialog fills its
     * sections and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    int appLabelId = -1;
    /**
     * Static helper shared by every instance; isParentReachable asks it whether up-navigation has
     * a parent to go to.
     */
    private static AndromoActivity.ParentNavigationHelper parentResolver = new AndromoActivity.ParentNavigationHelper();

    /**
     * Whether the options menu keeps its refresh item. It is set only for expandable playlists and
     * is kept across restarts.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens the info dialog until its OK button or a cancel. On
     * a restore it makes onCreate reload the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * volatile makes a write from any thread visible to the reads in isUrlChanged and
     * onSaveInstanceState.
     */
    volatile String lastBadUrl;
    int trackInfoScrollY;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown,
     * cleared by showTrackInfo or a cancel, and saved as a Parcelable so a restore knows a fetch
     * was under way.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and is cleared once results are shown.
     */
    MetadataTask pendingTask;
    private int rotation = -1;
    /**
     * Set when the platform asks for a non-configuration instance during a configuration change,
     * and reset in the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Null until the options menu is built and whenever the refresh entry was removed.
     * showRefreshAction uses it to decide between changing the item now and deferring through
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Track index from the launching Intent's AutoPlayTrack extra, or -1. It is consumed by
     * whichever runs first of onServiceConnected and refreshList with a bound service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;

    /**
     * Maps a RingtoneManager type to its display name for messages. Any other value throws
     * IllegalArgumentException rather than returning a default.
     */
    private String getSoundTypeName(int type) {
        int stringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, passing the maximum age on
     * unchanged. The answer arrives as a local broadcast: PLAYLIST_LOADED installs the list, and
     * PLAYLIST_NOT_LOADED falls through to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.miritix.drtumi.Audio543513.PlaylistManager.action.LOAD", null, this,
                Audio543513_PlaylistManager.class);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543513_playlist.json");
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Called with the metadata for an item, or the empty marker, when a fetch finishes. The
     * pending task and item are cleared first, so the progress dialog's cancel listener and
     * onSaveInstanceState no longer see a fetch in progress. The dialog work is posted to
     * uiHandler, which was created with the activity, so it runs on that thread whatever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo metadata) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastString = "";
                    // The empty marker is detected by identity. With real metadata and a song
                    // title, title "Radio" and song "Tune" give "Radio", two line separators, then
                    // "Tune".
                    if ((metadata != null) && (metadata != ShoutcastInfo.empty())) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        shoutcastString = "";
                        // Five lines are built in order: online or offline (any nonzero status
                        // counts as online), current and unique listeners, peak listeners, maximum
                        // listeners and bitrate, each followed by the platform line separator
                        // except the last.
                        shoutcastString = shoutcastString +
                                getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator;
                        shoutcastString = shoutcastString +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSeparator;
                        shoutcastString = shoutcastString +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSeparator;
                        shoutcastString = shoutcastString +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSeparator;
                        shoutcastString = shoutcastString +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are blanked on this path, so onPrepareDialog hides
                    // those three sections and only title, stream details and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isUrlChanged(item.uri);
                }
            });
        }
    }

    /**
     * -1 in both fields means no request is pending. Otherwise they hold the type code 1 to 3 and
     * the row index while the user is away answering a permission prompt or the system settings
     * screen.
     */
    private int pendingPermissionCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The pause button shows only when the service is playing this screen's own playlist; in every
     * other case the play button shows. The two are switched together, so exactly one of them is
     * visible. The button views are looked up once and kept.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPauseButton = playing && isActivePlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and gets the active tint; SEQUENTIAL resets the drawable
     * and gets the inactive tint. Any other value resets and tints inactive, then returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = 0;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each mode picks its drawable: ONE_TRACK uses the repeat-one icon and the other modes the
     * plain repeat icon. Both active modes end with the active tint and OFF with the inactive
     * tint, applied after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = 0;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the local list and the service's list, redraws the icon,
     * stores the mode and shows the message if one is given. The menu handler passes null so that
     * no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // When onServiceConnected adopted the service's object, the local and service lists are
        // the same instance. hasSameOrder is then true and the list is shuffled once rather than
        // twice. A separate service list whose order differs is shuffled on its own.
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call, for example from
                // onPrepareOptionsMenu, already reads the new value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is told first, then the local list, so both follow the new mode even when they
     * are different objects. The enum name is stored under REPEAT_MODE, where loadSavedRepeatMode
     * reads it back with valueOf.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getPlayerPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; a
     * separate cancel listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String permissionRequest,
        DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(permissionRequest)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First permission step for setting a sound, used when canWriteSettings is false.
     * WRITE_SETTINGS is granted from a system settings screen rather than a runtime prompt, so OK
     * opens that screen. onActivityResult, with request code 50, then re-enters
     * requestSoundPermission using the parked type and index.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionCode = type;
        pendingTrackIndex = index;
        String explanationText = getResources().getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                explanationText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Open the system screen where the user can grant the permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings page for this app itself
                                // rather than the general list.
                                intent.setData(Uri.parse("package:com.miritix.drtumi"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * One Toast is reused, so quick successive mode changes replace its text instead of queueing a
     * separate toast for each tap.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means take the primary text colour of the toolbar theme. If that theme
     * attribute is missing, activeColor keeps its previous value. The inactive colour is derived
     * from the theme and the active colour when possible, and otherwise equals it. Transport
     * buttons and time and title texts get the active colour, while shuffle and repeat start
     * inactive until their update methods recolour them.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, themeId));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeId), activeColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * True only for a non-null URL that differs from the last one recorded as failing. A null URL
     * counts as unchanged, so such a live stream goes straight to an info dialog without stream
     * details.
     */
    private boolean isUrlChanged(String url) {
        return ((url != null) && !url.equals(lastBadUrl));
    }

    /**
     * Needs a bound cache service, because the on-disk path comes from it. An empty or null file
     * name counts as unavailable without touching the file system.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gates most UI updates and every AudioServiceReceiver broadcast. It is false whenever the
     * service is unbound or no list is loaded.
     */
    private boolean isActivePlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setTotalTime(String time)    // updates the display with the track duration
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Below API 23 there is no per-app switch for this permission, so it is treated as granted
     * there.
     */
    private boolean canWriteSettings() { // returns true if we can write to the device settings to change system sounds
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone, so only a reported phone type of NONE
     * hides or refuses the ringtone option.
     */
    private boolean hasPhone() { // returns false only on devices without a phone radio
        TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts playback of one row. The local index moves first, so the adapter highlights the row
     * even if nothing else happens. The item comes from the adapter and playback needs a bound
     * service: the playlist is handed over, errors reset, auto-resume disabled and a play Intent
     * carrying the row index is sent. Without a service only the local index changes.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the cached title view makes the next refreshPlaybackUi treat the title
                // as missing and set it from the service's now-playing text.
                trackTitleView = null;
                // If the binding was lost, the same Intent is used to bind again; otherwise the UI
                // is refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * External storage must be mounted for setTrackAsSound to proceed.
     */
    private static boolean isExternalStorageMounted() { // returns true if we can save ringtones to the device, false if we can't
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item for a progress layout. If the menu does not exist yet, the request is
     * remembered and onCreateOptionsMenu applies it when the item appears.
     */
    private void showRefreshAction() {
        boolean needToStart;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            needToStart = false;
        } else {
            needToStart = true;
        }
        startProgressWhenReady = needToStart;
    }

    /**
     * Also clears the deferred request, so a menu built later does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity as its listeners, then restores the saved scroll position and runs any pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543513));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only happens when the service is stopped, or paused on a different
                // playlist. For example, with autoPlayTrack 3 while the service plays another
                // list, nothing starts, but the flags are still cleared so the request is not
                // retried later.
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                        (audioService.isPaused() && !playingPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager service to write the current list to its JSON file. The list travels
     * through the manager's static setCurrentPlaylist rather than the Intent, so it is stored
     * there before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.miritix.drtumi.Audio543513.PlaylistManager.action.SAVE", null, this,
                Audio543513_PlaylistManager.class);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543513_playlist.json");
        Audio543513_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. A new,
     * empty list carrying the storage key, the stored modes and this activity's class name is set
     * as the manager's current list first. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.miritix.drtumi.Audio543513.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio543513_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.storageKey = "Audio543513/playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio543513_PlaylistManager.setCurrentPlaylist(builder.build());
        // Resource ids rather than contents are passed, so the manager reads the four parallel
        // arrays itself.
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543513_track_files);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543513_track_titles);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543513_track_descriptions);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543513_track_types);
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543513_playlist.json");
        intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    // hands a freshly loaded playlist to the service, keeping its current track in step
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded list to the service. When the service held a list that is neither
        // identical to the old local one nor the same playlist as the new one, it returns early
        // and the service keeps what it plays. When the service held no list, the new list is
        // handed over directly.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    // Otherwise the service's current index is kept if its row still holds the
                    // track being played. If not, the new list is searched for that item, first by
                    // item and then by URI, giving -1 when nothing matches or no item is playing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if ((trackIndex == -1) ||
                            !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range is not applied, and the new list keeps
                    // whatever current index it already had.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the new list reports the same playing, paused or
                // stopped state as the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Builds the event name "audio_event" by lower-casing the type word.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as the RecyclerView no-position value -1, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's long-press menu. The row position is the item id of every entry and the group
     * id names the action, and onContextItemSelected reads both back. Only the track info,
     * ringtone, notification, alarm and share entries are added here. The track info entry needs
     * an item at that row, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (this.ringtoneEnabled) {
                    if (hasPhone()) {
                        menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (this.notificationEnabled) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (this.alarmEnabled) {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (this.shareEnabled) {
                    menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Brings every playback control in line with the service. The seek bar is looked up again on
     * each call because onStop drops it. For this screen's own playlist the controls track the
     * service; otherwise everything is reset to the no-track state and the rows are redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only replaced when no title view is cached or no real title is
                    // showing. An error message placed by a broadcast therefore survives a refresh
                    // unless playTrack dropped the cached view first.
                    if ((trackTitleView == null) ||
                            (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeString = "0:00";
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means the position is unknown; the bar then sits at 0
                    // and the label reads "0:00". A duration of -1 is handled the same way for the
                    // total time.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeString = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    timeString = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        timeString = TimeFormatter.format(duration);
                    }
                    setTotalTime(timeString);

                    // The updater reschedules itself once a second for as long as the service
                    // keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only on this screen's playlist. The label follows the
                // drag even when the seek is not sent to the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isActivePlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Saves the first fully visible row, or 0 when none is, to this activity's private preferences
     * together with the list's player state and current track. restoreListPosition reads back only
     * the row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor prefsEditor = settings.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file rather than getPreferences, so the stored modes are not tied to
     * this activity's class name and are read by the name alone.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.miritix.drtumi.AudioActivity", MODE_PRIVATE);
    }

    /**
     * loadSavedRepeatMode defaults to OFF when nothing is stored and returns null only when no
     * preferences object is obtained. The playlist, service and OFF fallbacks below apply only in
     * that case.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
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
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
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

    /**
     * valueOf throws IllegalArgumentException for a stored string that is not a constant name.
     * setRepeatMode stores name(), so values written here read back cleanly.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            repeatMode = Playlist.RepeatMode.valueOf(settings.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio543513_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up-navigation is allowed only when the static helper finds the parent reachable for the
     * "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now granted, the parked type and row
     * continue to the storage-permission step; if not, they are forgotten. Every other code is
     * passed straight to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) { // validate WRITE_SETTINGS permission was granted
                    if ((pendingPermissionCode != -1) &&
                            (pendingTrackIndex != -1)) {
                        requestSoundPermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. A null view yields id 0, which matches no branch and does nothing.
     */
    @Override
    public void onClick(View v) {
        int viewID = 0;
        if (v != null) {
            viewID = v.getId();
        }
        if (viewID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, playback is asked to start at track 0; otherwise it starts
                // at the list's current index.
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewID == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewID == R.id.prev) {
            // When this screen's list is the one playing, previous and next are delegated to the
            // service. Otherwise only the local index moves and the rows are redrawn, so the
            // selection changes without starting playback.
            if (isActivePlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewID == R.id.next) {
            if (isActivePlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewID == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes, starting from the stored value rather than
            // from either list.
            Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
            if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewID == R.id.indicator_repeat) {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode oldRepeatMode = getRepeatMode();
            switch (oldRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Group ids identify the context-menu action, while the item id carries the row position.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_STOP = 13;
    private static final int MENU_GROUP_STREAM = 12;
    private static final int MENU_GROUP_DOWNLOAD = 11;
    private static final int MENU_GROUP_PAUSE = 15;
    private static final int MENU_GROUP_STOP_BUFFERING = 16;
    private static final int MENU_GROUP_STOP_STREAMING = 17;
    private static final int MENU_GROUP_CLEAR_CACHED_ITEM = 18;
    private static final int MENU_GROUP_DELETE_REMOTE_FILE = 19;

    /**
     * Performs the action chosen from a row's long-press menu. An item id of -1 means no row and
     * goes to the superclass, as does any unknown group. Every known group returns true, even when
     * its own conditions stopped it from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int selectedIndex = item.getItemId();
        if (selectedIndex != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Write-settings access is checked before storage access. The type codes
                        // 1, 2 and 3 stay the same through both steps and the request codes.
                        if (canWriteSettings()) {
                            // already have the permission
                            requestSoundPermission(1, selectedIndex);
                        } else { // need to request permission
                            requestWriteSettingsPermission(1, selectedIndex);
                        }
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            // already have the permission
                            requestSoundPermission(2, selectedIndex);
                        } else { // need to request permission
                            requestWriteSettingsPermission(2, selectedIndex);
                        }
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            // already have the permission
                            requestSoundPermission(3, selectedIndex);
                        } else { // need to request permission
                            requestWriteSettingsPermission(3, selectedIndex);
                        }
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            String sourceText = "";
                            AudioItem audioItem = null;
                            Playlist audioPlaylist = playlist;
                            if (audioPlaylist != null) {
                                audioItem = audioPlaylist.getItem(selectedIndex);
                            }
                            if (audioItem != null) {
                                sourceText = buildListeningText(audioItem);
                                // An item that yields no text is shared as "listening to" followed
                                // by the app's name.
                                if (sourceText.length() == 0) {
                                    sourceText = getResources().getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, sourceText);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    // Only the item is recorded here. The fetch itself starts in onPrepareDialog
                    // when the progress dialog is shown.
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    // Download-and-play for downloadable, non-live items. A PendingIntent that
                    // later asks AudioService to play this row is built, with a second
                    // PendingIntent that reloads the saved playlist. It is given to the cache
                    // service directly when one is bound, or sent in a DOWNLOAD Intent with
                    // autoplay on.
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    // IdGenerator.nextId() gives each PendingIntent its own
                                    // request code. The platform treats PendingIntents with the
                                    // same request code and an equal Intent as one, so fresh codes
                                    // keep this request separate from earlier ones.
                                    int intentId = IdGenerator.nextId();
                                    Playlist playlistCopy = playlist;
                                    String audioTitle = audioItem.title;
                                    Intent intent = new Intent("com.miritix.drtumi.audio.action.PLAY", null, this, AudioService.class);
                                    intent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", selectedIndex);
                                    intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
                                    if (playlistCopy != null) {
                                        intent.putExtra("com.miritix.drtumi.extra.PLAYLIST_ID", playlistCopy.id);
                                    }
                                    intent.putExtra("com.miritix.drtumi.extra.PLAYLIST_MANAGER_PREFIX", Audio543513_PlaylistManager.getActionPrefix());
                                    if ((audioTitle != null) && !audioTitle.isEmpty()) {
                                        intent.putExtra("com.miritix.drtumi.extra.TITLE", audioTitle);
                                    }
                                    Intent loadIntent = Audio543513_PlaylistManager.createLoadIntent(this, "Audio543513_playlist.json");
                                    intent.putExtra("com.miritix.drtumi.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, intentId, intent, 0);
                                    if (pendingIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            Context context = getApplicationContext();
                                            intent = new Intent("com.miritix.drtumi.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                            intent.putExtra("com.miritix.drtumi.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", true);
                                            intent.putExtra("com.miritix.drtumi.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(intent);
                                        }
                                        getEventName();
                                        getActivityTitleForAnalytics();
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Queues a download without playing it. When no cache service is bound, an Intent
                // with autoplay off does the same job.
                case MENU_GROUP_STREAM:
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable()) {
                                if (!audioItem.type.isLiveStream()) {
                                    Intent intent = null;
                                    if (cacheService != null) {
                                        cacheService.queueDownload(audioItem.uri);
                                    } else {
                                        Context context = getApplicationContext();
                                        intent = new Intent("com.miritix.drtumi.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class);
                                        intent.putExtra("com.miritix.drtumi.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    break;
                // Cancelling a download needs a bound cache service; when none is bound nothing is
                // sent.
                case MENU_GROUP_STOP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                    break;
                // Play and pause entries both go to playTrack, which hands the list to the service
                // and plays the row.
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PAUSE:
                    playTrack(selectedIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Stop buffering and stop streaming only act when the row is the current track of
                // the list the service plays. They send the pause or stop action after resetting
                // errors and auto-resume.
                case MENU_GROUP_STOP_BUFFERING:
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MENU_GROUP_STOP_STREAMING:
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (samePlaylist && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // For the playing row, playback first seeks back to the start. The cached progress
                // is reset only when a cache service is bound. The rows are redrawn if either
                // happened.
                case MENU_GROUP_CLEAR_CACHED_ITEM:
                    if ((audioService != null) && (playlist != null)) {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean itemIsPlaying = samePlaylist && playlist.isCurrentIndex(selectedIndex);
                        if (itemIsPlaying) {
                            audioService.errorCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                        }
                        if (itemIsPlaying || (cacheService != null)) {
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getItemUri(selectedIndex), 0);
                            }
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the row's file, either directly or through a DELETE
                // Intent to the cache service when it is not bound.
                case MENU_GROUP_DELETE_REMOTE_FILE:
                    if (playlist != null) {
                        AudioItem audioItem = null;
                        audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Context context = getApplicationContext();
                                Intent intent = new Intent("com.miritix.drtumi.AudioCache.action.DELETE", null, context, AudioCacheService.class);
                                intent.putExtra("com.miritix.drtumi.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the views, restores dialog and refresh state, then gets a playlist: built directly
     * from resources, loaded through the manager, or, if the manager is already busy, left for its
     * broadcast to deliver. The volume keys are tied to the music stream, and theme colours are
     * applied last, once the control views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio543513_activity_title);
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout file instead of one
            // given by the stub.
            musicControls.setInflatedId(View.NO_ID);
            View controlsView = musicControls.inflate();
            if (controlsView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not yet set. It is filled from AppInfo.getAppLabelId and later passed to
        // AppInfo.getAppName for share text.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getAppLabelId(this);
        }

        boolean gettingTrackInfo = false;
        // Only present after a restart. A parcelled pending item means a fetch was under way,
        // which later shortens the playlist load age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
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
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // The launching Intent can ask for a track to start playing once the playlist and the
        // service are both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The manager is asked only when it is not already loading or expanding; otherwise its
        // broadcast will deliver the list and only the menu flags are set here.
        if (!Audio543513_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                this, R.array.Audio543513_track_types, R.array.Audio543513_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeInMilliseconds = DateUtils.DAY_IN_MILLIS;
                // A restore with the info dialog open or being fetched loads with a maximum age of 0.
                // Otherwise the age is one day.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeInMilliseconds = 0;
                }
                loadPlaylist(maxAgeInMilliseconds);
            } else {
                // A list that needs no expansion is built synchronously with the stored modes and
                // shown at once. Because the service is usually not bound yet, any auto-play then
                // happens in onServiceConnected.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.storageKey = "Audio543513/playlist_2";
                builder = builder.fromResources(this, R.array.Audio543513_track_files, R.array.Audio543513_track_titles, R.array.Audio543513_track_descriptions, R.array.Audio543513_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start the refresh flag is worked out from the resources; after a restore
            // the saved flags already hold it.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio543513_track_types, R.array.Audio543513_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio543513_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors use the toolbar theme's text colour until onToolbarSwatchReady
        // supplies a real one.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog, while onPrepareDialog
     * runs before every show. That is why the fetch is started there and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // Both the OK button and a cancel clear showingTrackInfo, so a later restart does not
            // treat the dialog as still open.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // A cancel only acts while a fetch task is running. It stops the task, forgets the
                // item and removes the dialog so the next request creates a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is shown as an action with its icon when enabled and removed
     * otherwise. Refresh is kept only for expandable playlists, and any spinner requested before
     * the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * The running fetch is stopped and the service reference dropped before the superclass tears
     * the activity down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. Repeat choices need a loaded list. Shuffle choices are applied but
     * not marked handled, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio543513.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // fire off a share Intent that contains the current audio stream source
                String sourceText = "";
                // With a track in the service, the share text uses the service's now-playing
                // title, ignoring the no_track placeholder, followed by the URI of a remote item.
                // Without a service track, the local list's current item is used through
                // buildListeningText.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        sourceText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isRemote()) {
                        if (sourceText.length() > 0) {
                            sourceText += " ";
                        }
                        sourceText += audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        sourceText = buildListeningText(audioItem);
                    }
                }
                if (sourceText.length() == 0) {
                    sourceText = getResources().getString(R.string.listening_to, AppInfo.getAppName(Audio543513.this, appLabelId));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, sourceText);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                handled = true;
                break;
            // The scroll position is saved before the list is rebuilt so refreshList can return to
            // it when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so a rebuilt list can scroll back to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false; // reset this
    }

    /**
     * Fills the dialogs just before they show. The info dialog's text sections hide their heading,
     * divider and text together when empty. The progress dialog starts the metadata fetch that
     * fits the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // An empty or missing title shows the track_has_no_title string
                            // instead of a blank line.
                            textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                    ? trackInfoTitle : getString(R.string.track_has_no_title));
                        }
                        View headerView = trackInfoView.findViewById(R.id.artist_heading);
                        View lineView = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.album_heading);
                        lineView = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.year_heading);
                        lineView = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                        headerView = trackInfoView.findViewById(R.id.description_heading);
                        lineView = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                            if (headerView != null) {
                                headerView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        } else {
                            if (headerView != null) {
                                headerView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after the dialog has laid out
                                // its content; an immediate scrollTo would act on a view with no
                                // height yet.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
                break;
            // Live streams use the URL task. Files in the app's assets are opened as descriptors,
            // with the playlist folder prefixed when one is set. Any other file goes to the file
            // task by URI. Each task reports back through its callback object.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    // Live streams are asked for their stream metadata, but only when their URI
                    // differs from lastBadUrl. A URI already recorded in lastBadUrl by the stream
                    // callback's onError goes straight to an empty info dialog.
                    if (pendingItem.type.isLiveStream()) {
                        if (isUrlChanged(pendingItem.uri)) {
                            final AudioItem metadataItem = pendingItem;
                            pendingItem = metadataItem;
                            UrlMetadataTask urlMetadataTask = new UrlMetadataTask(
                                new Audio543513_UrlTrackInfoCallback(this, metadataItem));
                            pendingTask = urlMetadataTask;
                            urlMetadataTask.execute(new String[]{metadataItem.uri});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        final AudioItem metadataItem = pendingItem;
                        pendingItem = metadataItem;
                        DialogCallback callback = new Audio543513_FileTrackInfoCallback(this, metadataItem);
                        if (metadataItem.isAsset()) {
                            AssetMetadataTask assetMetadataTask = new AssetMetadataTask(callback);
                            pendingTask = assetMetadataTask;
                            try {
                                String originalFile = metadataItem.uri;
                                // Folder "songs" and file "a.mp3" give the asset path
                                // "songs/a.mp3"; a null or empty folder leaves the name unchanged.
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                String audioFile = originalFile;
                                if ((audioFolder != null) && !audioFolder.equals("")) {
                                    audioFile = audioFolder + "/" + originalFile;
                                }
                                // openFd throws an IOException when the asset cannot be opened as
                                // a descriptor. The catch then clears the fetch and posts a
                                // runnable that shows the info without metadata.
                                assetMetadataTask.execute(new AssetFileDescriptor[]{getAssets().openFd(audioFile)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio543513_ShowTrackInfoRunnable(this, metadataItem));
                                }
                            }
                        } else {
                            FileMetadataTask fileMetadataTask = new FileMetadataTask(callback);
                            pendingTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{metadataItem.uri});
                        }
                    }
                } else {
                    // With no pending item, a runnable that clears the track info is posted
                    // instead of starting a fetch.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio543513_ClearTrackInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ticks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem submenuItem = subMenu.findItem(itemId);
                if (submenuItem != null) {
                    submenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the type codes passed as request codes by requestSoundPermission. An
     * empty result array, which a cancelled prompt gives, counts as refused. The row comes from
     * the parked pending index.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whether or not the permission is granted, we can stop tracking it
        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists refresh here: an EXPANDED status expands again, a SAVED status
     * reloads with the one-day age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reload();
            PlaylistStatus playlistStatus = Audio543513_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeInMilliseconds = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAgeInMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog and fetch state so onCreate can rebuild it. The info dialog's scroll offset is
     * read from the view only while the dialog is showing; otherwise the stored field is saved as
     * it is.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService unless a binding is already in place or under way, registers each
     * receiver only if onStop released the previous one, and then refreshes the controls. Until
     * the connection arrives, that refresh shows the no-track state.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        // The player type is read from the podcast preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.miritix.drtumi.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (null == audioReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.drtumi.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.miritix.drtumi.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.miritix.drtumi.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.miritix.drtumi.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.drtumi.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.miritix.drtumi.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (null == playlistReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, stops the cache
     * task, unbinds, and unregisters all three receivers. Cached title and seek views are dropped
     * so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio543513_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * A real background colour is applied to the control bar; -1 leaves the bar as it is.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // A titleColor of -1 makes applyThemeColors take the colour from the toolbar theme.
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The time label view is looked up once and then reused.
     */
    private void setCurrentTime(String time)    // updates the display with the track position
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.miritix.drtumi.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.miritix.drtumi.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Keeps the controls in step with playback broadcasts from AudioService. Broadcasts are acted
     * on only while this screen's list is the one being played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isActivePlaylist()) { // ignore intents from inactive players / playlists
                return;
            }
            if ("com.miritix.drtumi.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.miritix.drtumi.extra.STATE");
                intent.getIntExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
                // Playing does a full refresh, which also restarts the progress updater. Paused
                // starts the blink. Stopped resets the bar and the time and blanks any real title.
                // Preparing shows the now-playing text and the pause button early. The rows are
                // redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no_track string. A non-empty one is blanked when the
                // service is stopped and a real title is already showing, so a stopped player does
                // not pick up a new title.
                String nowPlayingText = intent.getStringExtra("com.miritix.drtumi.extra.NOW_PLAYING_TEXT");
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.miritix.drtumi.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while a seek bar is cached, which means after
                // a refresh and before onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.miritix.drtumi.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if (!"com.miritix.drtumi.broadcast.TRACK_CHANGED".equals(action)
                    && "com.miritix.drtumi.broadcast.ERROR".equals(action)) {
                // Errors replace the title line; refreshPlaybackUi leaves that message in place
                // because a real title counts as present.
                String errorMessage = intent.getStringExtra("com.miritix.drtumi.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Installs lists delivered by the playlist manager. LOADED and EXPANDED both take over the
     * manager's current list, reapply the stored modes, sync the service and redraw. NOT_LOADED
     * starts an expansion, and ERROR_EXPANDING only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // syncService is worked out before the playlist field is replaced. It therefore
                // compares the service's playlist with the list this screen showed until now.
                // Moving it below the assignment would compare against the freshly loaded list
                // instead. It only decides whether the service is handed the new list further
                // down; nothing here starts playback.
                boolean syncService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    syncService = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                // Modes are read before the field is replaced so the stored values, not the loaded
                // file's, win.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543513_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // apply last used modes to the loaded playlist
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The freshly loaded list is written back at once through the manager.
                    savePlaylist();
                    // Handed over again only if the service had no list or was playing the
                    // screen's previous one; a service playing something else is left alone.
                    if ((audioService != null) && (playlist != null)) {
                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                        }
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isActivePlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except the list is not saved again here, since the expand
                // request already asked for saving, and the controls are not refreshed.
                boolean syncService = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    syncService = ((servicePlaylist == null) || servicePlaylist.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio543513_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // apply last used modes to the loaded playlist
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if ((audioService != null) && (playlist != null)) {
                        if (syncService) {
                            audioService.setPlaylist(playlist);
                            audioService.errorCount = 0;
                        }
                    }
                }
                // Hidden even when no list came back, so the spinner cannot stay on indefinitely.
                hideRefreshAction();
            } else if ("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do once the playlist is saved
            } else if ("com.miritix.drtumi.Audio543513.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("com.miritix.drtumi.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    switch (PlaylistStatus.valueOf(errorString)) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons against
     * no_track stay accurate.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * The blinker is stopped only while the time view is cached, and the view is then left
     * visible.
     */
    private void stopTitleBlink()
    {
        // stop the blinker if it's blinking
        if (blinker != null)
        {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible. blinkState starts
     * false, so the first tick hides it.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkState)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    private AudioService audioService;                  // a reference to the service
    private CacheSyncTask cacheTask;                 // a reference to a task that synchronizes the UI with the cache
    /**
     * The Handler is created while the activity is constructed, which the platform does on the
     * main thread, so runnables posted to it run there.
     */
    private final Handler uiHandler = new Handler();
    private boolean blinkState = false;

    /**
     * Updates the bar and time label from the service and reposts itself after 1000 ms while
     * playback continues. It stops on its own once the service pauses or stops, or when the seek
     * bar has been dropped.
     */
    private Runnable progressUpdater = new Runnable()                   // updates the seek bar with the playback position
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null)
                {
                    int currentPosition = audioService.getCurrentPosition();

                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else    // position unsupported
                    {
                        // An unknown position sets progress to -1, which the bar clamps to its
                        // minimum, and shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background check that brings each playlist item's cache record in line with the files on
     * disk and, when a service exists, with what it is playing. It returns whether any record
     * changed, and onPostExecute redraws the rows only then. The activity field must be assigned
     * before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio543513 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistModified = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = CachePolicy.isKeepCachedFilesEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // The service's current item is compared only when it plays this screen's
                    // list; otherwise an empty item is used and no row matches.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem serviceItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.getCount();
                    // The loop checks isCancelled before every item so onStop's cancel ends it
                    // promptly.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isServiceItem = audioItem.isSameTrack(serviceItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // An offline record whose file is gone, or whose caching is
                                // disabled, loses its offline flag. A DOWNLOADED record becomes
                                // offline when its file is present and falls back to NONE
                                // otherwise.
                                if (cacheItem.offline) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistModified = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistModified = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued downloadable non-live items are
                                // queued again. A PLAYING or STREAMING record that is not the
                                // service's current track is set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                        && (!samePlaylist || !isServiceItem)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playlistModified = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the service. When the service is neither playing nor paused, the
                            // record is left as it is.
                            if (samePlaylist && isServiceItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                playlistModified = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. An item counts as modified only
                    // when its flag or state was actually written.
                    int count = activity.playlist.getCount();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.offline) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistModified = true;
                            }
                        }
                    }
                }
            }
            return playlistModified;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is ignored after a cancel or when the list view is gone.
            Boolean playlistModified = (Boolean)result;
            if (!isCancelled() && playlistModified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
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
        pendingTask = null;
        pendingItem = null;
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
