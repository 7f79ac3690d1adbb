/*
 * Shows a list of audio tracks with a player bar and drives playback through a bound AudioService,
 * plus downloads and offline copies through a bound AudioCacheService. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Audio543505_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. Playback changes arrive
 * as local broadcasts to AudioServiceReceiver, which updates the seek bar, the time texts, the
 * play and pause buttons and the blinking of the current time. Shuffle and repeat modes are kept
 * in shared preferences and pushed to both the activity's and the service's playlist. Row context
 * menus share a track, show its info through a metadata task and two dialogs, or make it a
 * ringtone, notification or alarm sound after a chain of permission checks. onStart binds the
 * audio service and registers the receivers, and onStop undoes both.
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
 * Handles clicks on the player bar buttons, taps on playlist rows and the building of each row's
 * context menu, all reported by the views and PlaylistAdapter to this one object.
 */
public class Audio543505 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener {
	
	private static boolean enabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the fixed "material" key.
	 */
	private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();
	
	private int toolbarColor;
	private String statusText;

	/**
	 * Filled in by audioConnection once the bind completes and cleared in onDestroy; it is null
	 * before the first connection, so nearly every use is guarded by a null check.
	 */
	private AudioService audioService;
	/**
	 * Set when cacheConnection connects; while it is null, the download and delete actions fall
	 * back to starting AudioCacheService with an explicit Intent instead.
	 */
	private AudioCacheService cacheService;
	private boolean cacheBound;

	/**
	 * Used for all receiver registration; local broadcasts stay inside this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	
	/**
	 * Cancelled and cleared in onStop, so no background cache pass outlives the visible activity.
	 */
	private CacheSyncTask cacheTask;
	
	/**
	 * Inflated anew each time onCreateDialog builds the info dialog; onPrepareDialog fills it and
	 * onSaveInstanceState reads its scroll offset from it.
	 */
	private View infoDialogView;
	/**
	 * Scroll offset of the info dialog, saved and restored across recreation and reset to 0
	 * whenever fresh info is shown.
	 */
	int infoScrollY;
    /**
     * Texts of the info dialog, written by showTrackInfo, saved in onSaveInstanceState and read
     * back in onCreate; onPrepareDialog hides a section when its text is null or empty.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Track whose info is being fetched while the progress dialog is up; a non-null value at save
     * time is parcelled, and onCreate then treats track info as needing restore.
     */
    AudioItem pendingItem;
    MetadataTask infoTask;
    /**
     * Compared by isUrlChanged against a live stream's URI; it is volatile, so a write from one
     * thread is seen by reads on another.
     */
    volatile String lastBadUrl;
    
	/**
	 * True when the track resource arrays call for the playlist manager; it decides whether onStop
	 * saves the playlist and whether onRestart reloads or re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the next onServiceConnected or refreshList that has both a playlist and the
	 * service starts track 0 and clears the flag.
	 */
	private boolean refreshPending;

	private boolean retainingInstance;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	/**
	 * Refresh entry of the options menu; null before the menu exists or after the entry was
	 * removed, which is why showRefreshItem can only defer the progress view.
	 */
	private MenuItem refreshItem;
	
	/**
	 * Remembers that refresh progress was asked for before refreshItem existed;
	 * onCreateOptionsMenu shows it once the item is found, and the flag survives recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh entry in the options menu; it is set when the playlist is expandable and
	 * also saved across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * True while the info dialog is open; its OK button and cancel listener set it false, and it
	 * is saved so a recreated activity knows the dialog was up.
	 */
	boolean showingTrackInfo;
	
	private Playlist playlist;
	private AudioCacheApi cacheSession;
	
	/**
	 * Views looked up lazily by their setters; onStop nulls seekBar and trackTitleView so the next
	 * use looks them up again in the current layout.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means the app label id has not been read yet.
	 */
	int appLabelId = -1;
	
	/**
	 * The pending sound request; the type holds one of the RC_REQUEST codes and the index holds a
	 * playlist row, and -1 in either means no request is waiting.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	
	/**
	 * Read from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast reused by showToast, created on first use.
	 */
	private Toast toast = null;

	/**
	 * Dialog ids for showDialog, onCreateDialog and onPrepareDialog: the info dialog and the
	 * progress dialog shown while info is fetched.
	 */
	final static int INFO_DIALOG_ID = 2;
	final static int GETTING_INFO_DIALOG_ID = 3;

	/**
	 * Request code for returning from the system write settings screen, checked in
	 * onActivityResult.
	 */
	private static final int RC_WRITE_SETTINGS_PERMISSION = 50;
	/**
	 * These three codes name both the kind of sound wanted and the runtime permission request
	 * code, so onRequestPermissionsResult can tell which sound to set from the code alone.
	 */
	private static final int RC_REQUEST_SET_RINGTONE_PERMISSION = 1;
	private static final int RC_REQUEST_SET_NOTIFICATION_SOUND_PERMISSION = 2;
	private static final int RC_REQUEST_SET_ALARM_SOUND_PERMISSION = 3;

	/**
	 * Playlist file that the manager loads, saves and expands into; also used for the reload
	 * PendingIntent handed to download autoplay.
	 */
	static final String DEFAULT_PLAYLIST_FILENAME = "Audio543505_playlist.json";

	/**
	 * Default tints until applyThemeColors replaces both from the toolbar theme or the swatch
	 * title color.
	 */
	private int activeTint = 0xdfffffff;
	private int inactiveTint = 0xdfffffff;

	/**
	 * bindRequested is set before bindService and cleared only in onStop, so a second onStart
	 * before the connection arrives does not bind again; onStop unbinds when either flag is set.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Feature switches for the row context menu and the toolbar share action;
	 * onCreateItemContextMenu adds an entry only when its switch is on, and onContextItemSelected
	 * checks it again.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	
	/**
	 * Next visibility for the blinking time view, flipped by each blinker tick.
	 */
	private boolean blinkVisible = false;
	
	/**
	 * Created with the activity, so runnables posted to it run on the thread that built the
	 * activity; the track info code uses it to open and close dialogs.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;

	/**
	 * Row index from the launching Intent's "AutoPlayTrack" extra, -1 for none; whichever of
	 * onServiceConnected or refreshList first has both a playlist and the service plays it and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Binding callbacks for AudioService; on connect the activity and the service settle on one
	 * playlist object and any pending autoplay is started.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// The service object is read from the binder's serviceRef; the null checks that follow
			// cover a null result.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			audioBound = true;
			updatePlaybackUi();
			// A service already paused on this playlist starts the time blinking again, as a
			// Paused broadcast would.
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinker != null) {
						blinker.start();
					}
				}
			}
			// When the service already holds the same playlist, the activity adopts the service's
			// instance so both work on one object; the adapter is switched to it so rows show the
			// service's current track and state.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.getCount() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// errorCount is reset and auto resume turned off before every handover of
						// the playlist in this class, so earlier failures do not carry over.
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (playlistAdapter != null) {
							playlistAdapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// The service has no playlist yet, hand it this one
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				}
				// Pending autoplay wins over refreshPending; both are cleared here, so refreshList
				// will not start the same track a second time.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					refreshPending = false;
				}
				else if (refreshPending) {
					playTrack(0);
					refreshPending = false;
				}
			}
			// Indicators are redrawn with the modes from preferences, or from the now known
			// playlist or service when preferences are not available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	/**
	 * Binding callbacks for AudioCacheService; cacheBound and cacheService follow the connection
	 * state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// switchCache is called before mergeAndDelete, so the second call runs against the
			// cache that the first one selected.
			cacheService.switchCache("audio_cache.dat");
			cacheService.mergeAndDelete("Audio543505_cache.dat");
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// Disconnecting also drops the cache session.
			cacheSession = null;
		}
	};

	// Blinks the current time while playback is paused
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Moves the seek bar and current time once a second; it posts itself again only while the
	 * service reports playing, so pausing or stopping ends the loop after the next tick.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
		    		// A position of -1 from the service shows as 0:00 instead of a formatted time.
		    		if (position != -1) {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText(TimeFormatter.format(position));
		    		}
		    		else {
		    			seekBar.setProgress(position);
		    			setCurrentTimeText("0:00");
		    		}
		    		if (audioService.isPlaying()) {
						seekBar.postDelayed(Audio543505.this.progressUpdater, 1000L);
		    		}
				}
			}
		}
	};

	/**
	 * The menu item id is the playlist row index that onCreateItemContextMenu passed to menu.add,
	 * and the group id picks the action; id -1 and unknown groups go to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id != -1) {
			int groupId = item.getGroupId();
			switch (groupId) {
			// Groups 1, 2, 3, 4 and 6 are the ones onCreateItemContextMenu adds; they must stay
			// in step with that method.
			case 1:
				// Without the write settings right, requestWriteSettingsPermission stores the
				// request and sends the user to the system screen first; onActivityResult then
				// resumes with requestTrackAsSound.
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackAsSound(RC_REQUEST_SET_RINGTONE_PERMISSION, id);
					}
					else {
						requestWriteSettingsPermission(RC_REQUEST_SET_RINGTONE_PERMISSION, id);
					}
				}
				break;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackAsSound(RC_REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, id);
					}
					else {
						requestWriteSettingsPermission(RC_REQUEST_SET_NOTIFICATION_SOUND_PERMISSION, id);
					}
				}
				break;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestTrackAsSound(RC_REQUEST_SET_ALARM_SOUND_PERMISSION, id);
					}
					else {
						requestWriteSettingsPermission(RC_REQUEST_SET_ALARM_SOUND_PERMISSION, id);
					}
				}
				break;
			case 4:
				if (shareMenuEnabled) {
					// The share text comes from buildNowPlayingText; an empty result falls back to
					// the listening_to string with the app name, and no Intent is sent when the
					// playlist or item is missing.
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							String text = buildNowPlayingText(audioItem);
							if (text.length() == 0) {
								text = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6: // Info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// pendingItem must be set before showDialog, because onPrepareDialog for
						// the progress dialog reads it to decide which metadata task to start.
						pendingItem = audioItem;
						showDialog(GETTING_INFO_DIALOG_ID);
					}
				}
				break;
			case 11: // Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						// Items that are not downloadable, and live streams, are left alone
						// without any message.
						if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							// Cannot download file
						}
						else {
							// Each PendingIntent gets a fresh request code from IdGenerator, since
							// getService with flags 0 would otherwise return an existing
							// PendingIntent for an equal Intent and its old extras.
							int requestCode = IdGenerator.nextId();
							Playlist playlist = this.playlist;
							String title = audioItem.title;
							// The autoplay Intent carries the row index, player type 0, the
							// playlist id, the manager's action prefix, the title when non-empty
							// and a PendingIntent that reloads the playlist file, so play can
							// start after the download finishes.
							Intent autoPlayIntent = new Intent("com.miritix.drtumi.audio.action.PLAY", null, this, AudioService.class);
							autoPlayIntent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", id);
							autoPlayIntent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								autoPlayIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_ID", playlist.id);
							}
							autoPlayIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_MANAGER_PREFIX", Audio543505_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty()) {
								autoPlayIntent.putExtra("com.miritix.drtumi.extra.TITLE", title);
							}
							Intent reloadIntent = Audio543505_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
							PendingIntent reloadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), reloadIntent, 0);
							autoPlayIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_LOAD_INTENT", reloadPendingIntent);
							PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
							if (autoPlayPendingIntent == null) {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
							else {
								// A bound cache service gets the request directly; otherwise the
								// same download is asked for through an explicit Intent to
								// AudioCacheService with the autoplay PendingIntent attached.
								if (cacheService != null) {
									cacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
								}
								else {
									// Cache service not connected, start directly
									Intent intent = new Intent("com.miritix.drtumi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.miritix.drtumi.extra.FROM_URI", audioItem.uri);
									intent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", true);
									intent.putExtra("com.miritix.drtumi.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
									startService(intent);
								}
								// Analytics
								getEventKey();
								getActivityTitleForAnalytics();
							}
						}
					}
				}
				break;
			case 12: // Download for offline
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
							// Cannot download file
						}
						else {
							// Offline download without autoplay: queued on the bound service, or
							// started through an Intent with AUTOPLAY false.
							if (cacheService != null) {
								cacheService.queueDownload(audioItem.uri);
							}
							else {
								// Cache service not connected, start directly
								Intent intent = new Intent("com.miritix.drtumi.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.miritix.drtumi.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
				}
				break;
			case 13: // Remove from cache
				// Removing from the cache needs the bound service; with no connection the choice
				// does nothing.
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Both play choices go through playTrack; the cache service decides where the data
			// comes from.
			case 14: // Play
			case 15: // Play from cache
				playTrack(id);
				// Analytics
				getEventKey();
				getActivityTitleForAnalytics();
				break;
			case 16: // Pause
				// Pause and stop act only when this row is the current index of the playlist the
				// service is using; for any other row the choice does nothing.
				if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(id)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17: // Stop
				if (audioService != null &&
					playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.isCurrentIndex(id)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18: // Reset position
				// For the playing row the service seeks to 0 and the stored progress is cleared;
				// for other rows only the stored progress is cleared, and only with a bound cache
				// service. The list is redrawn just when something was reset.
				if (audioService != null && playlist != null) {
					boolean positionReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setItemProgress(playlist.getItemUri(id), 0);
						}
						positionReset = true;
					}
					else if (cacheService != null) {
						cacheService.setItemProgress(playlist.getItemUri(id), 0);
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
			case 19: // Delete file from offline storage
				// Deletes the offline copy through the bound service or, when not connected,
				// through a DELETE Intent to AudioCacheService.
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCache(audioItem.uri);
						}
						else {
							// Cache service not connected, start directly
							Intent intent = new Intent("com.miritix.drtumi.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.miritix.drtumi.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			// Unknown groups return the superclass result at once instead of falling through to
			// the shared return.
			default:
				return super.onContextItemSelected(item);
			}
		}
		else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio543505_activity_title);
		
		// The controls are inflated from a stub; NO_ID as inflated id keeps the id set in the
		// inflated layout itself.
		ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View musicControlsLayout = musicControlsStub.inflate();
			if (musicControlsLayout == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}
		
		// Buttons may already be cached by updatePlayPauseButtons, so they are looked up only when
		// still null.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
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

	    // The layout must provide the recycler, as it is used without a null check; the adapter is
	    // attached later by refreshList.
	    recyclerView = (RecyclerView)findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

	    // -1 marks the app label id as not yet read.
	    if (appLabelId == -1) {
			appLabelId = AppInfo.getAppLabelId(this);
	    }

	    // True when track info was being shown or retrieved before the activity was recreated
	    boolean restoreTrackInfo;
		// Saved keys mirror onSaveInstanceState; a parcelled pendingItem means a fetch was
		// running, so restoreTrackInfo turns true even if the dialog itself was not yet showing.
		if (savedInstanceState != null) {
			restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfo;
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null) {
				restoreTrackInfo = true;
			}
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			// The saved status text is put back at once so the player bar shows it before the
			// service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else {
			restoreTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		
		// When the manager is not busy, an expandable playlist is loaded from file; the MAX_AGE
		// extra is one day in milliseconds (86,400,000) on a plain start and 0 when track info is
		// being shown or restored.
		if (!Audio543505_PlaylistManager.isLoadingOrExpanding(this)) {
			// Playlist manager service not running, load playlist or build it from resources
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543505_track_types, R.array.Audio543505_track_files);
			if (this.playlistExpandable) {
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoreTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// No dynamic playlist, keep things simple
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.storageKey = "Audio543505/playlist_1";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio543505_track_files, R.array.Audio543505_track_titles, R.array.Audio543505_track_descriptions, R.array.Audio543505_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = this.getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		}
		else {
			// The manager is already busy: flags are recomputed only on a fresh start, since
			// restored state already holds them, and the progress view is shown while expansion
			// runs.
			if (savedInstanceState == null) {
				// Playlist manager service is already running
				needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio543505_track_types, R.array.Audio543505_track_files);
			}
			if (Audio543505_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}
		
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		
		// -1 asks applyThemeColors to take the tint from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Apply custom colors to theme defined colors for this activity.
	 * @param titleColor color to use, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(int titleColor) {
		// Active tint is the toolbar theme's primary text color, or the color given; the inactive
		// tint is derived from it and stays equal to it when the theme attribute is missing.
		if (titleColor == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, resId));
			}
		}
		else {
			activeTint = titleColor;
		}
		inactiveTint = activeTint;
		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, resId), activeTint);
		}
		// Play, pause, prev, next and the time and title texts get the active tint; shuffle and
		// repeat start inactive until their update methods recolor them by mode.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView)findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeTint);
		}
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(activeTint);
		}
		ImageView prev = (ImageView)findViewById(R.id.prev);
		if (prev != null) {
			prev.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView)findViewById(R.id.next);
		if (next != null) {
			next.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeTint);
		}
	}
	
	/**
	 * Called when the Activity becomes visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Connect to audio service
		if (!audioBound && !bindRequested) {
			// The flag is raised before bindService so a later onStart in the same visible period
			// does not bind twice.
			bindRequested = true;
			Intent intent = new Intent("com.miritix.drtumi.audio.action.START", null,
				this, AudioService.class);
			// The START Intent carries player type 0; BIND_AUTO_CREATE creates the service if it
			// is not running.
			intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}			
		// Broadcasts
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.drtumi.broadcast.STATE_CHANGED");
			filter.addAction("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.miritix.drtumi.broadcast.POSITION_CHANGED");
			filter.addAction("com.miritix.drtumi.broadcast.TRACK_CHANGED");
			filter.addAction("com.miritix.drtumi.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.drtumi.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.miritix.drtumi.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}
	
	/**
	 * Called when the Activity is no longer visible.
	 */
	@Override
	public void onStop() {
		// Saves expandable playlists, cancels the cache pass, unbinds, unregisters the receivers
		// and drops view references, in that order.
		super.onStop();
		// Expandable playlists are written back on every stop unless the manager is already saving
		// or expanding one.
		if (playlistExpandable) {
			if (!Audio543505_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		
		// cancel(true) also asks the worker thread to stop; the loops in doInBackground check
		// isCancelled before each item.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		
		// Unbind from service, also when the binding was requested but has not connected yet
		if (this.audioBound || this.bindRequested) {
			this.unbindService(this.audioConnection);
			this.audioBound = false;
			this.bindRequested = false;
		}
		// Unregister broadcast receivers
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Release references to views
		trackTitleView = null;
		seekBar = null;
		// Removes the progress view and clears startProgressWhenReady, so a later menu does not
		// show stale progress.
		hideRefreshItem();
	}

	/**
	 * Called when the Activity is being destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel track info retrieval
		if (this.infoTask != null) {
			this.infoTask.cancel(true);
			this.infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}
	
	/**
	 * Called when the Activity can be visible and interacting with the user.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Called when the Activity is not being focused.
	 */
	@Override
	public void onPause() {
		// The list scroll position and the player state are written on every pause, so refreshList
		// can scroll back to the same row after a reload.
		super.onPause();
		saveListPosition();

		retainingInstance = false;
	}
	
	/**
	 * Called after onStop() when the Activity is being started again.
	 */
	@Override
	protected void onRestart() {
		// Expandable playlists are refreshed on return: EXPANDED status expands again, SAVED
		// reloads with a one day maximum age, and any other status leaves the list alone.
		super.onRestart();
		if (this.playlistExpandable) {
			AdHelper.reload();
			PlaylistStatus playlistStatus = Audio543505_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    // Marks that the activity is being recreated for a configuration change; onPause clears
	    // the mark.
	    retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Keys here must match those read in onCreate; the scroll offset is read from the dialog
		// only while it is showing, otherwise the stored infoScrollY is saved as is.
		super.onSaveInstanceState(outState);
		if (this.pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		outState.putString("LastBad7Html", this.lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && infoDialogView != null) {
	    	View view = infoDialogView.findViewById(R.id.scrollview);
	    	if (view != null) {
	    		infoScrollY = view.getScrollY();
	    		outState.putInt("TrackInfoScrollY", infoScrollY);
	    	}
	    }		
		outState.putString("TrackInfoTitle", infoTitle);
		outState.putString("TrackInfoAlbum", infoAlbum);
		outState.putString("TrackInfoArtist", infoArtist);
		outState.putString("TrackInfoYear", infoYear);
		outState.putString("TrackInfoShoutcast", infoShoutcast);
		outState.putString("TrackInfoDescription", infoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared parentChecker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Creates the activity's options menu.
	 * 
	 * @param menu
	 *        The options menu in which you place your items.
	 *        
	 * @see #onPrepareOptionsMenu
	 * @see #onOptionsItemSelected          
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share entry is pinned to the action bar or removed by shareActionEnabled; the
		// refresh entry is kept only when needRefreshAction is set, and refreshItem is cleared
		// otherwise.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// A progress request that arrived before the menu existed is honoured here, once
		// refreshItem is found.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				// Progress was requested before the menu item existed
				showRefreshItem();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
				
	/**
	 * Prepares the menu for viewing.
	 * 
	 * @param menu  The options menu as last shown or first initialized by
	 *              onCreateOptionsMenu().
	 * 
	 * @see #onCreateOptionsMenu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the current modes; any shuffle mode other than
		// SEQUENTIAL checks "on", and repeat modes other than ALL_TRACKS and ONE_TRACK check
		// "off".
		MenuItem menuItem;
		
		// Shuffle mode
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
        	SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
        	if (shuffleSubMenu != null) {
        		menuItem = null;
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
        		switch (shuffleMode) {
        		case SEQUENTIAL:
                	menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
        			break;
        		default:
                	menuItem = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
        			break;
        		}
            	if (menuItem != null) {
            		menuItem.setChecked(true);
            	}
            }
        }
        
		// Repeat mode
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
        	SubMenu repeatSubMenu = repeatItem.getSubMenu();
        	if (repeatSubMenu != null) {
        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		int menuId = R.id.repeat_mode_off;
        		switch (repeatMode) {
        		case ALL_TRACKS:
        			menuId = R.id.repeat_mode_all;
        			break;
                case ONE_TRACK:
                	menuId = R.id.repeat_mode_single;
                	break;
                default:
                	break;
        		}
               	menuItem = repeatSubMenu.findItem(menuId);
                if (menuItem != null) {
                	menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// result says whether the item was handled here; the shuffle entries, and the repeat
    	// entries without a playlist, leave it false, so super.onOptionsItemSelected still runs
    	// for them.
    	boolean result = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
			result = true;
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
        	result = true;
        	break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	        	result = true;
	        	break;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
	        	result = true;
	        	break;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
	        	result = true;
	        	break;
			}
			break;
		case R.id.share:
			// With a current service track, the text is listening_to with the now playing text
			// (unless it is no_track) plus the item URI for remote items, e.g. "Song" and URI u
			// give the listening text followed by " u".
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlayingText = audioService.getNowPlayingText();
				if (nowPlayingText != null && nowPlayingText.length() > 0) {
					if (!nowPlayingText.equals(getString(R.string.no_track))) {
						text = this.getString(R.string.listening_to, nowPlayingText);
					}
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += audioItem.uri;
				}
			}
			else {
				// Without a service track, the playlist's current item is described instead; an
				// empty text falls back to the app name.
				if (playlist != null) {
					int trackIndex = playlist.getCurrentIndex();
					if (trackIndex != -1) {
						text = buildNowPlayingText(playlist.getCurrentItem());
					}
				}
			}
			if (text.length() == 0) {
				text = this.getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
			}
		    Intent sendIntent = new Intent(Intent.ACTION_SEND);
		    sendIntent.setType("text/plain");
		    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		    startActivity(sendIntent);			 
        	result = true;
        	break;
        case R.id.refresh:
			// The scroll position is saved before expanding, so refreshList can return to it when
			// PLAYLIST_EXPANDED arrives.
			saveListPosition();
        	expandPlaylist();
			// Analytics
			getEventKey();
			getActivityTitleForAnalytics();
        	result = true;
        	break;
        default:
        	break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// backgroundColor -1 means no toolbar color, so the controls background is left as it is.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControlsLayout != null) {
				musicControlsLayout.setBackgroundColor(toolbarColor);
			}
		}
	    // Tint is reapplied with the swatch title color even when the background color was not
	    // used.
	    applyThemeColors(titleColor);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
			
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// The playlist is handed to the service before the play Intent, which names the
				// current index, or 0 when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.errorCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
				startService(intent);
				// Analytics
				getEventKey();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev) {
			// Without an active service playlist, previous only moves the list's current index and
			// redraws the rows; nothing starts playing.
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.previous();		// Move to previous position in list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				playlist.next(Playlist.AdvanceReason.MANUAL); // Move to next position in list
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
			Playlist.ShuffleMode currentMode = getShuffleMode();
			if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
				// Shuffle is off, turn on
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			}
			else {
				// Shuffle is on, turn off
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
			// toast.
			Playlist.RepeatMode currentMode = getRepeatMode();
			switch (currentMode) {
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;
			default:
				break;
			}
		}
	}
	
    /**
     * Pause shows only when playing is true and the service is on this playlist; in every other
     * case play shows. Exactly one of the two buttons is visible after the call.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean isPlaying = false;
    	if (playing && isPlaylistActive()) {
    		isPlaying = true;
    	}
    	if (playButton == null) {
    		playButton = (ImageButton)findViewById(R.id.play);
    	}
    	if (playButton != null) {
        	if (isPlaying) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
    	}
    	if (pauseButton == null) {
    		pauseButton = (ImageButton)findViewById(R.id.pause);
    	}
    	if (pauseButton != null) {
        	if (isPlaying) {
        		pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
    	}
    }
    
    /**
     * Redraws the player bar from the service: when it plays this playlist, the seek bar, times
     * and title come from the current track and a seek listener is installed; otherwise every
     * control is reset to an idle state.
     */
    private void updatePlaybackUi() {
    	// Looked up on every call, since onStop clears seekBar.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
    	if (seekBar != null) {
	    	if (audioService != null && isPlaylistActive()) {
	    		String displayTime = "";
	    		seekBar.setEnabled(true);
	    		if (audioService.hasTrack()) {
	    			// The bar's maximum is the track duration, so progress and seekTo use the same
	    			// unit as getCurrentPosition.
	    			seekBar.setMax(audioService.getDuration());
	    			// The title is replaced only when no title view is cached, no text is stored
	    			// or it reads no_track, so other texts set by broadcasts stay; playTrack nulls
	    			// trackTitleView to force this.
	    			if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
	    				setTrackTitle(audioService.getNowPlayingText());
	    			}
		    		int position = audioService.getCurrentPosition();
		    		if (position != -1) {
		    			seekBar.setProgress(position);
			    		displayTime = TimeFormatter.format(position);
		    		}
		    		else {
		    			seekBar.setProgress(0);
		    			displayTime = "0:00";
		    		}
		    		setCurrentTimeText(displayTime);
		    		int duration = audioService.getDuration();
		    		if (duration != -1) {
		    			displayTime = TimeFormatter.format(duration);
		    		}
		    		else {
		    			displayTime = "0:00";
		    		}
		    		setTotalTimeText(displayTime);
	    			// The one second progress loop is started only while playing; a Playing
	    			// broadcast restarts it through this method.
	    			if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
	    			}
	    		}
	    		else {
	    			seekBar.setProgress(0);
	    		}
	        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// Only react to changes made by the user
						if (fromUser && audioService != null) {
							// Seeking reaches the service only when it plays this playlist, but
							// the time text follows the thumb either way.
							if (isPlaylistActive()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}
					@Override
					public final void onStopTrackingTouch(SeekBar seekBar) {
					}	        		
	        	});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			// Idle state: controls disabled and zeroed, title set to no_track, blinking stopped
			// and the rows redrawn so none is marked as current.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);	    	
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinking();
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();					
			}
    	}
    }

    /**
     * Both time setters look their view up once and ignore the call when the layout has no such
     * view.
     */
    private void setCurrentTimeText(String displayTime) {
    	if (currentTimeView == null) {
    		currentTimeView = (TextView)findViewById(R.id.time_current);
    	}
    	if (currentTimeView != null) {
    		 currentTimeView.setText(displayTime);
    	}
    }

    private void setTotalTimeText(String displayTime) {
    	if (totalTimeView == null) {
    		totalTimeView = (TextView)findViewById(R.id.time_total);
    	}
    	if (totalTimeView != null) {
    		 totalTimeView.setText(displayTime);
    	}
    }

    @Override
	protected boolean getHandleCustomWindowColor() {
		return false;
    }
    
	@Override
    protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio543505_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Handles deferred content ad loads.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public final void onItemClick(int index) {
		if (index < 0) {
			return;
		}
		playTrack(index);
		// Analytics
		getEventKey();
		getActivityTitleForAnalytics();
	}

	/**
	 * Order inside the brackets is album, artist, year, joined by ", ". With title T, artist A and
	 * year Y and no album this gives "T (A, Y)". Title T with no extras gives "T". A shareable URL
	 * is then added after a space, and the whole is put into the listening_to string; with nothing
	 * to name the result is empty.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String result = "";
		if (item != null) {
			String track = item.title;
			if (track != null && track.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					result = track + " (";
					if (hasAlbum) {
						result += album;
						if (hasArtist) {
							result += ", " + artist;
						}
						if (hasYear) {
							result += ", " + year;
						}
					}
					else {
						if (hasArtist) {
							result += artist;
							if (hasYear) {
								result += ", " + year;
							}
						}
						else if (hasYear) {
							result += year;
						}
					}
					result += ")";
				}
				else {
					result = track;
				}
				// Append URL if it may be shared
				if (item.isRemote()) {
					if (result.length() > 0) {
						result += " ";
					}
					result += item.uri;
				}
			}
			else {
				// A track with no title is described by its URI alone, when it has one.
				String url = item.uri;
				if (url != null && url.length() > 0) {
					result = item.uri;
				}
			}
		}
		// A non-empty description is wrapped in listening_to; an empty one is returned as "",
		// which callers replace with the app name.
		return (result.length() > 0) ? this.getString(R.string.listening_to, result) : result;
	}
	
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (audioItem != null) {
					menu.add(6, index, 0, R.string.audio_context_menu_track_info);
				}
				// The ringtone entry also needs isPhoneAvailable, so devices without phone service
				// do not offer it.
				if (ringtoneMenuEnabled && isPhoneAvailable()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationMenuEnabled) {
					menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmMenuEnabled) {
					menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareMenuEnabled) {
					menu.add(4, index, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}
	
	/**
	 * statusText is stored even when the view is missing, so the text can be saved and put back
	 * after recreation.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Private preferences named for the audio activity, holding the PLAYLIST_MODE and REPEAT_MODE
	 * keys.
	 */
	private SharedPreferences getAppPreferences() {
		return this.getSharedPreferences("com.miritix.drtumi.AudioActivity", Context.MODE_PRIVATE);	
	}
	
	/**
	 * Mode lookup order: saved preference, then the activity playlist, then the service, then
	 * SEQUENTIAL; because the preference read defaults to SEQUENTIAL, the later steps apply only
	 * when getAppPreferences returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = loadSavedShuffleMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.shuffleMode;
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
    	return result;
    }
	
	/**
	 * Same lookup order as getShuffleMode, with OFF as the saved default and the final fallback.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode result = loadSavedRepeatMode();
		if (result == null) {
			if (playlist != null) {
				result = playlist.repeatMode;
			}
			else if (audioService != null) {
				result = audioService.getRepeatMode();
			}
			else {
				result = Playlist.RepeatMode.OFF;
			}
		}
    	return result;
    }
	
	private Playlist.ShuffleMode loadSavedShuffleMode() {
		Playlist.ShuffleMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException when the stored string is not a constant
			// name, so only name() values may be written to this key.
			result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return result;
	}
	
	private Playlist.RepeatMode loadSavedRepeatMode() {
		Playlist.RepeatMode result = null;
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return result;
	}
	
    /**
     * Uses the activity's own preferences, not getAppPreferences; with nothing stored it scrolls
     * to row 0.
     */
    private void restoreListPosition() {
    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
    	if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
    	}
    }
    
    private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is stored, so the list reopens with that row at the top.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, and the top row is stored instead.
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
	    	SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
	    	if (prefs != null) {
	    		SharedPreferences.Editor prefsEditor = prefs.edit();
	    		if (prefsEditor != null) {
	    			prefsEditor.putInt("listIndex", index);
	    			if (playlist != null) {
	    				// Player state and current track are stored with the scroll position;
	    				// commit writes synchronously before onPause returns.
	    				prefsEditor.putString("playerState", playlist.playerState.name());
	    				prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
	    			}
	    			prefsEditor.commit();
	    		}
	    	}
		}
    }

	/**
	 * Shows the refresh progress indicator, or remembers to show it once the menu item exists.
	 */
	private void showRefreshItem() {
		// With no menu item yet, the flag remembers the request; with one, the action view becomes
		// the progress layout and the flag is false.
		startProgressWhenReady = refreshItem == null;
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}		
	}
	
	/**
	 * Hides the refresh progress indicator.
	 */
	private void hideRefreshItem() {
		if (refreshItem != null) {
			MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	private void stopBlinking() {
		// Stops only when the time view exists, and leaves it visible in case the last tick hid
		// it.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies a shuffle mode to the activity playlist, the service playlist, the indicator and
	 * preferences, then shows the toast when it is non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playerPlaylist = null;
		if (audioService != null) {
			playerPlaylist = audioService.getPlaylist();
		}
		if (playerPlaylist != null) {
			playerPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service playlist is reshuffled only when there is no activity playlist or
				// hasSameOrder is false for it.
				if (playlist != null ? !playerPlaylist.hasSameOrder(playlist) : true) {
					playerPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode reads the new value at once.
				prefsEditor.commit();
			}
		}
        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
	}
	
	/**
	 * Same steps as setShuffleMode, except that the service gets the mode through its setter and
	 * no reordering happens.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
        if (toast != null && toast.length() > 0) {
        	showToast(toast);
        }
	}
	
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    	ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		// SHUFFLE only changes the tint, keeping the current drawable; every other mode puts back
		// the shuffle icon with the inactive tint.
		switch (shuffleMode) {
		case SHUFFLE:
	    	if (indicator != null) {
	    		indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	    	}
	    	break;
		case SEQUENTIAL:
		default:
	    	if (indicator != null) {
	    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	    	}
			break;
		}
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    	ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    	if (indicator != null) {
			// ONE_TRACK gets its own icon; ALL_TRACKS and OFF share the repeat icon and differ
			// only by tint.
			switch (repeatMode) {
	        	case ONE_TRACK:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
		    		indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case ALL_TRACKS:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		indicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
		    		indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
	        		break;
	        	case OFF:
	        	default:
		    		indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    		indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
	        		break;
			}
		}
    }

	/**
	 * Stores the request, then asks for confirmation; OK opens the system write settings screen
	 * for this package with RC_WRITE_SETTINGS_PERMISSION, while cancel or back clears the stored
	 * request.
	 */
	private void requestWriteSettingsPermission(final int type, final int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
			        intent.setData(Uri.parse("package:com.miritix.drtumi"));
					startActivityForResult(intent, RC_WRITE_SETTINGS_PERMISSION);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
		            pendingPermissionType = -1;
		            pendingTrackIndex = -1;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}
	
	/**
	 * One listener serves both buttons and tells them apart by the which argument.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener canceller) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(canceller).create().show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen, write access is checked again; when granted and a
		// request is stored, it continues with requestTrackAsSound, and when refused the request
		// is dropped.
		switch (requestCode) {
		case RC_WRITE_SETTINGS_PERMISSION:
	        if (canWriteSettings()) {
	            if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
	            	requestTrackAsSound(pendingPermissionType, pendingTrackIndex);
	            }
	        }
	        else {
	            pendingPermissionType = -1;
	            pendingTrackIndex = -1;
	        }
			break;
		default:
			break;
		}
		// The superclass still sees every result, including the one handled here.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request is stored first, so permission callbacks can read it; without storage permission
	 * a rationale dialog or a direct request follows, using type as the request code, and with
	 * permission the sound is set at once.
	 */
	private void requestTrackAsSound(int type, int index) {
		pendingPermissionType = type;
		pendingTrackIndex = index;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Need to request permission first
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingPermissionType becomes the request code, so
							// onRequestPermissionsResult gets 1, 2 or 3 back.
							ActivityCompat.requestPermissions(Audio543505.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
				            pendingPermissionType = -1;
				            pendingTrackIndex = -1;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			return;
		}
		// Permission already granted, complete pending action
		switch (type) {
		case RC_REQUEST_SET_RINGTONE_PERMISSION:
			setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
			break;
		case RC_REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
			setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case RC_REQUEST_SET_ALARM_SOUND_PERMISSION:
			setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
			break;
		default:
			break;
		}
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
	}

	private boolean canWriteSettings() {
		// Below Android M, apps need no separate grant to change system settings, so the check is
		// true.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// The request code alone picks the sound type, while the row comes from pendingTrackIndex
		// stored earlier; a denied or cancelled request, with empty grantResults, sets nothing.
		switch (requestCode) {
		case RC_REQUEST_SET_RINGTONE_PERMISSION:
		case RC_REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
		case RC_REQUEST_SET_ALARM_SOUND_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Permission has been granted, begin the action
				int type = 0;
				switch (requestCode) {
				case RC_REQUEST_SET_RINGTONE_PERMISSION:
					type = RingtoneManager.TYPE_RINGTONE;
					break;
				case RC_REQUEST_SET_NOTIFICATION_SOUND_PERMISSION:
					type = RingtoneManager.TYPE_NOTIFICATION;
					break;
				case RC_REQUEST_SET_ALARM_SOUND_PERMISSION:
					type = RingtoneManager.TYPE_ALARM;
					break;
				default:
				}
				setTrackAsSound(pendingTrackIndex, type);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
        // The stored request is cleared after every result, including codes passed to the
        // superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
	}

	private boolean isPhoneAvailable() {
        TelephonyManager telephonyService = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE reports
        // no phone.
        return telephonyService != null ? telephonyService.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE : true;
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

    /**
     * The playlist's current index moves first, and the item is then read from the adapter;
     * playback starts only when both the item and the service exist.
     */
    private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", index);
			startService(intent);
	    	// Nulling the title view lets updatePlaybackUi replace the title with the new track's
	    	// text.
	    	trackTitleView = null; // Force refresh of title
			// When not yet bound, the play Intent itself is used to bind, and the redraw waits for
			// onServiceConnected.
			if (!audioBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	/**
	 * Whether the audio service is using this activity's playlist.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean cacheFileExists(String fileName) {
		// True only with a bound cache service, a non-empty name and an existing file at the path
		// the service gives for it.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track where possible.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// When the service's playlist differs from the activity's but is the same playlist as the
		// new one, the current track is carried over; if the service's current index no longer
		// names its playing item, the item is found in the new list by item, then by URI.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					// A service on some other playlist is left untouched, and the method returns
					// before setPlaylist.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							trackIndex = newPlaylist.indexOf(currentItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					// Example: a service playing the item at row 3 of its old list, found at row 5
					// of the new one, leaves the new list at index 5; -1 keeps the new list's own
					// index.
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}
	
	/**
	 * Receives playback broadcasts from the service and updates the player bar; every broadcast is
	 * ignored unless the service plays this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlaylistActive()) {
				return;
			}
			if ("com.miritix.drtumi.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.miritix.drtumi.extra.STATE");
				intent.getIntExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
				// The STATE extra must name an AudioService.PlaybackState constant.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
				switch (playbackState) {
				// Preparing shows the new title and pause button and zeroes the time; Paused
				// starts the blinking; Playing redraws everything and stops it; Stopped zeroes,
				// shows play and clears the title.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");			
					break;
				case Paused:
					updatePlayPauseButtons(false);
					if (blinker != null) {
						blinker.start();
					}
					break;
				case Playing:
					updatePlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				case Stopped:
					// seekBar may be null after onStop, so it is looked up again here.
					if (seekBar == null) {
						seekBar = (SeekBar)findViewById(R.id.seekbar);
					}
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// After any state change the rows are redrawn, so the marked current row and its
				// state follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.miritix.drtumi.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates are skipped while no seek bar is cached.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.miritix.drtumi.extra.SEEK_POSITION", 0);
		    		seekBar.setProgress(position);
		    		setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.miritix.drtumi.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track; a real text that arrives while the service is
				// stopped and a track title is still displayed blanks the title instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}			
			else if ("com.miritix.drtumi.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			}
			else if ("com.miritix.drtumi.broadcast.ERROR".equals(action)) {
				// Errors are shown in the title line and stay there until the next title update.
				String errorMessage = intent.getStringExtra("com.miritix.drtumi.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.miritix.drtumi.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.miritix.drtumi.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Asks the manager to load the playlist file with a maximum age in milliseconds; the outcome
	 * arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED on playlistReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent("com.miritix.drtumi.Audio543505.PlaylistManager.action.LOAD", null, this, Audio543505_PlaylistManager.class);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * Walks the playlist in the background and brings cache states in line with the cache policy
	 * and the service; it returns true when any entry changed, so onPostExecute redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio543505 activity;
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean result = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean keepCachedFiles = CachePolicy.isKeepCachedFilesEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty AudioItem is compared
					// against, so isCurrentTrack is computed against it instead of a real item.
					AudioItem serviceItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = activity.playlist.getCount();
					for (int index = 0; index < playlistCount; index++ ) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrentTrack = audioItem.isSameTrack(serviceItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								// Offline items stay pinned only with keepCachedFiles on and the
								// file present; downloaded items are pinned under the same rule or
								// otherwise reset to NONE.
								if (cacheItem.offline) {
									if (!(keepCachedFiles && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false); // Unpin
										result = true;
				 					}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true); // Pin file
									}
									else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
								CacheItem.CacheState audioItemCacheState = cacheItem.state;
								// With auto download on, queued items are queued again unless they
								// are live streams or not downloadable; PLAYING or STREAMING items
								// that are not the service's current track become STOPPED.
								if (autoDownload && (audioItemCacheState == CacheItem.CacheState.QUEUED)) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.queueDownload(audioItem.uri);
									}
								}
								else if ((audioItemCacheState == CacheItem.CacheState.PLAYING) || (audioItemCacheState == CacheItem.CacheState.STREAMING)) {
									if (!isSamePlaylist || !isCurrentTrack) {
										activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
										result = true;
									}
								}
							}
							// Update current track to streaming/playing/paused
							if (isSamePlaylist && isCurrentTrack) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
									}
									else {
										activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);											
									}
									result = true;
				 				}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
									result = true;
				 				}
							}
						}
					}
				}
				else {
					// Without the service only the pinning rules run; no playback states are
					// touched.
					int playlistCount = activity.playlist.getCount();
					for (int index = 0; index < playlistCount; index++ ) {
						if (this.isCancelled()) {
							break;
						}
						AudioItem audioItem = activity.playlist.getItem(index);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.offline) {
									if (!(keepCachedFiles && activity.cacheFileExists(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(url, false);
										result = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (keepCachedFiles && activity.cacheFileExists(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(url, true); // Pin file
									}
									else {
										activity.cacheService.setState(url, CacheItem.CacheState.NONE);
									}
									result = true;
								}
							}
						}
					}
				}
			}
			return result;
		}
		
		@Override
		protected final void onPostExecute(Object result) {
			// doInBackground returns a boxed Boolean, and cancelled runs never redraw.
			Boolean changed = (Boolean)result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reacts to playlist manager results: a loaded or expanded playlist replaces the activity's
	 * one and is passed on to the service, a missing file triggers expansion, and an expansion
	 * error hides the progress view.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String serviceAction = intent.getAction();
			if ("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(serviceAction)) {
				// Computed before the playlist is replaced: false with no service, true when the
				// service has no playlist or the same playlist as the old activity one, false when
				// it plays another.
				boolean syncService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				// Modes are read before the loaded playlist is assigned, so a fallback to the
				// playlist's modes uses the old playlist and the loaded one gets the user's
				// current modes.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio543505_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());		
					updateRepeatIndicator(getRepeatMode());
					// The loaded playlist is written back at once through the manager.
					savePlaylist();
	    			if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
	    			}
					updatePlaybackUi();
					// A service already paused on this playlist resumes the blinking time, as in
					// onServiceConnected.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.PlaybackState.Paused) {
							if (blinker != null) {
								blinker.start();
							}
						}
					}
				}
			}
			else if ("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(serviceAction)) {
				// No usable file: the playlist is built again from the resource arrays.
				expandPlaylist();
			}
			else if ("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(serviceAction)) {
				boolean syncService = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist expandedPlaylist = Audio543505_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
	    			if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
	    			}
				}
				// Progress is hidden after every PLAYLIST_EXPANDED broadcast, even when the
				// manager had no playlist to hand over.
				hideRefreshItem();
			}
			else if ("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(serviceAction)) {
			}
			else if ("com.miritix.drtumi.Audio543505.PlaylistManager.broadcast.ERROR".equals(serviceAction)) {
				// The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
				// changes the screen.
				String status = intent.getStringExtra("com.miritix.drtumi.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;
					default:
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Asks the manager to write the playlist to DEFAULT_PLAYLIST_FILENAME; the write runs in the
	 * service, and completion arrives as PLAYLIST_SAVED.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.miritix.drtumi.Audio543505.PlaylistManager.action.SAVE", null, this, Audio543505_PlaylistManager.class);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		Audio543505_PlaylistManager.setCurrentPlaylist(playlist); // Hand the playlist to the manager, it is not passed in the Intent
		startService(intent);
	}
	
    /**
     * Builds an empty playlist with the current modes for the manager to fill from the four
     * resource arrays, asks it to save after expanding and shows progress until PLAYLIST_EXPANDED
     * or an expansion error arrives.
     */
    private void expandPlaylist() {
		// The Intent uses the application context, so the request is not tied to this activity
		// instance.
		Intent intent = new Intent("com.miritix.drtumi.Audio543505.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543505_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.storageKey = "Audio543505/playlist_1";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio543505_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543505_track_files);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543505_track_titles);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543505_track_descriptions);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543505_track_types);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
		intent.putExtra("com.miritix.drtumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshItem();
    }
	
	/**
	 * Creates the adapter on first use and later only swaps its playlist, then restores the scroll
	 * position and, with both playlist and service present, starts any pending autoplay.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// Adapter has not been set, build it
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio543505));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		// Auto play a track if requested
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads stopped, or paused on a different
				// playlist; a service paused on this playlist is not restarted, yet autoPlayTrack
				// is still cleared.
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(autoPlayTrack);												
				}
				autoPlayTrack = -1;
			}
			else {
				// Without a pending refresh nothing plays, and refreshPending is left as it is.
				if (!refreshPending) {
					return;
				}
				boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
					playTrack(0);
				}
			}
			refreshPending = false;
		}
	}
	
    @Override
    protected Dialog onCreateDialog(int dialogId) {
        Dialog dialog;
        switch (dialogId) {
         case INFO_DIALOG_ID:
            infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        	dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoDialogView)
            	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            		@Override
            		public final void onClick(DialogInterface dialog, int which) {
            			showingTrackInfo = false;
            		}
            	})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
				  @Override
				  public final void onCancel(DialogInterface dialog) {
	          			showingTrackInfo = false;
				  }
            	})
            	.create();
         	break;
         case GETTING_INFO_DIALOG_ID:
        	final ProgressDialog progressDialog = new ProgressDialog(this);
        	dialog = progressDialog;
     	    progressDialog.setMessage(getString(R.string.getting_track_info));
		    progressDialog.setIndeterminate(true);
     	    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
  				@Override
  				public final void onCancel(DialogInterface dialogInterface) {
  					// Cancelling when no task is stored leaves pendingItem and the dialog as they
  					// are.
  					if (infoTask != null) {
  						infoTask.cancel(true);
  						infoTask = null;
  						pendingItem = null;
  						removeDialog(GETTING_INFO_DIALOG_ID);
  					}
  			    }
  			});	
    	    break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
    	if (dialogId == INFO_DIALOG_ID) {
    		if (this.showingTrackInfo) {
    			if (this.infoDialogView != null) {
    				TextView titleTextView = (TextView)infoDialogView.findViewById(R.id.title_text);
    				if (titleTextView != null) {
    					// An empty or missing title shows the track_has_no_title string; the title
    					// view itself is never hidden.
    					titleTextView.setText(this.infoTitle != null && this.infoTitle.length() > 0 ? this.infoTitle : getString(R.string.track_has_no_title));
    				}
    				View artistHeader = infoDialogView.findViewById(R.id.artist_heading);
    				View artistLine = infoDialogView.findViewById(R.id.artist_line);
    				TextView artistTextView = (TextView)infoDialogView.findViewById(R.id.artist_text);
    				if (this.infoArtist != null && this.infoArtist.length() > 0) {
    					if (artistHeader != null) {
    						artistHeader.setVisibility(View.VISIBLE);
    					}
    					if (artistLine != null) {
    						artistLine.setVisibility(View.VISIBLE);
    					}
    					if (artistTextView != null) {
    						artistTextView.setText(this.infoArtist);
        					artistTextView.setVisibility(View.VISIBLE);
    					}
    				}
    				else {
    					if (artistHeader != null) {
    						artistHeader.setVisibility(View.GONE);
    					}
    					if (artistLine != null) {
    						artistLine.setVisibility(View.GONE);
    					}
    					if (artistTextView != null) {
    						artistTextView.setVisibility(View.GONE);
    					}
    				}
    				View albumHeader = infoDialogView.findViewById(R.id.album_heading);
    				View albumLine = infoDialogView.findViewById(R.id.album_line);
    				TextView albumTextView = (TextView)infoDialogView.findViewById(R.id.album_text);
    				if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
    					if (albumHeader != null) {
    						albumHeader.setVisibility(View.VISIBLE);
    					}
    					if (albumLine != null) {
    						albumLine.setVisibility(View.VISIBLE);
    					}
    					if (albumTextView != null) {
    						albumTextView.setText(this.infoAlbum);
        					albumTextView.setVisibility(View.VISIBLE);
    					}
    				}
    				else {
    					if (albumHeader != null) {
    						albumHeader.setVisibility(View.GONE);
    					}
    					if (albumLine != null) {
    						albumLine.setVisibility(View.GONE);
    					}
    					if (albumTextView != null) {
    						albumTextView.setVisibility(View.GONE);
    					}
    				}
    				View yearHeader = infoDialogView.findViewById(R.id.year_heading);
    				View yearLine = infoDialogView.findViewById(R.id.year_line);
    				TextView yearTextView = (TextView)infoDialogView.findViewById(R.id.year_text);
    				if (this.infoYear != null && this.infoYear.length() > 0) {
    					if (yearHeader != null) {
    						yearHeader.setVisibility(View.VISIBLE);
    					}
    					if (yearLine != null) {
    						yearLine.setVisibility(View.VISIBLE);
    					}
    					if (yearTextView != null) {
    						yearTextView.setText(this.infoYear);
    						yearTextView.setVisibility(View.VISIBLE);
    					}
    				}
    				else {
    					if (yearHeader != null) {
    						yearHeader.setVisibility(View.GONE);
    					}
    					if (yearLine != null) {
    						yearLine.setVisibility(View.GONE);
    					}
    					if (yearTextView != null) {
    						yearTextView.setVisibility(View.GONE);
    					}
    				}
    				View shoutcastHeader = infoDialogView.findViewById(R.id.shoutcast_heading);
    				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
    				TextView shoutcastTextView = (TextView)infoDialogView.findViewById(R.id.shoutcast_text);
    				if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
    					if (shoutcastHeader != null) {
    						shoutcastHeader.setVisibility(View.VISIBLE);
    					}
    					if (shoutcastLine != null) {
    						shoutcastLine.setVisibility(View.VISIBLE);
    					}
    					if (shoutcastTextView != null) {
    						shoutcastTextView.setText(this.infoShoutcast);
    						shoutcastTextView.setVisibility(View.VISIBLE);
    					}
    				}
    				else {
    					if (shoutcastHeader != null) {
    						shoutcastHeader.setVisibility(View.GONE);
    					}
    					if (shoutcastLine != null) {
    						shoutcastLine.setVisibility(View.GONE);
    					}
    					if (shoutcastTextView != null) {
    						shoutcastTextView.setVisibility(View.GONE);
    					}
    				}
    				View descriptionHeader = infoDialogView.findViewById(R.id.description_heading);
    				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
    				TextView descriptionTextView = (TextView)infoDialogView.findViewById(R.id.description_text);
    				if (this.infoDescription != null && this.infoDescription.length() > 0) {
    					if (descriptionHeader != null) {
    						descriptionHeader.setVisibility(View.VISIBLE);
    					}
    					if (descriptionLine != null) {
    						descriptionLine.setVisibility(View.VISIBLE);
    					}
    					if (descriptionTextView != null) {
    						descriptionTextView.setText(this.infoDescription);
    						descriptionTextView.setVisibility(View.VISIBLE);
	             			final ScrollView scrollView = (ScrollView)infoDialogView.findViewById(R.id.scrollview);
	    	             	if (scrollView != null) {
	    	             		// Restore the scroll position once laid out
	    	             		scrollView.post(new Runnable() {
	    	             			@Override
	                                public final void run() { 
	                                     scrollView.scrollTo(0, infoScrollY);
	                                } 
	                           });             		
	    	             	}
    					}
    				}
    				else {
    					if (descriptionHeader != null) {
    						descriptionHeader.setVisibility(View.GONE);
    					}
    					if (descriptionLine != null) {
    						descriptionLine.setVisibility(View.GONE);
    					}
    					if (descriptionTextView != null) {
    						descriptionTextView.setVisibility(View.GONE);
    					}
    				}
    			}
    		}
    	}
     	else if (dialogId == GETTING_INFO_DIALOG_ID) {
    		final AudioItem audioItem = pendingItem;
    		// With no item to fetch, the clearing runnable is posted through the handler instead
    		// of starting a task.
    		if (audioItem == null) {
    			if (handler != null) {
	    			handler.post(new Audio543505_ClearTrackInfoRunnable(this));
    			}
    		}
    		else {
    			// A live stream is fetched only when its URI differs from lastBadUrl; otherwise
    			// the dialog opens at once with ShoutcastInfo.empty().
    			if (audioItem.type.isLiveStream()) {
    				if (isUrlChanged(audioItem.uri)) {
	    				this.pendingItem = audioItem;
	    				UrlMetadataTask.LoadListener taskListener = new Audio543505_UrlTrackInfoCallback(this, audioItem);
	    				UrlMetadataTask urlTask = new UrlMetadataTask(taskListener);
		    			this.infoTask = urlTask;
			    		urlTask.execute(new String[] {audioItem.uri});
    				}
    				else {
    					showTrackInfo(audioItem, ShoutcastInfo.empty());
    				}
    			}
    			else {
	    			this.pendingItem = audioItem;
		    		DialogCallback taskListener = new Audio543505_FileTrackInfoCallback(this, audioItem);
		    		// Asset paths get the playlist folder in front: folder "music" and uri "a.mp3"
		    		// open "music/a.mp3", and an empty folder leaves the uri unchanged.
		    		if (audioItem.isAsset()) {
						AssetMetadataTask task = new AssetMetadataTask(taskListener);
						infoTask = task;
		    			try {
		    				String filename = audioItem.uri;
		    				String folder = (playlist != null) ? playlist.folder : null;
		    				if (folder != null && !"".equals(folder)) {
		    					filename = folder + "/" + filename;
		    				}
							task.execute(new AssetFileDescriptor[] {getAssets().openFd(filename)});
						} catch (IOException e) {
							e.printStackTrace();
							infoTask = null;
							this.pendingItem = null;
							if (handler != null) {
								handler.post(new Audio543505_ShowTrackInfoRunnable(this, audioItem));
							}
						}
		    		}
		    		else { // File
						// Non-asset files are read by FileMetadataTask straight from the item URI.
						FileMetadataTask task = new FileMetadataTask(taskListener);
						infoTask = task;
			    		task.execute(new String[] {audioItem.uri});
		    		}
    			}
    		}
    	}
    }

    private boolean isUrlChanged(String currentUrl) {
    	// A null URI never counts as changed; "x" against a lastBadUrl of "y" is changed, and "x"
    	// against "x" is not.
    	return (currentUrl != null) && (!currentUrl.equals(lastBadUrl));
    }
    
	private void showToast(String message) {
		// Null or empty messages are ignored; otherwise the one reused Toast gets the new text and
		// is shown again.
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

    /**
     * Clears the fetch state at once, then builds the dialog texts on the handler's thread and
     * opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(GETTING_INFO_DIALOG_ID);
		    		String text = "";
		    		// Only the very object returned by ShoutcastInfo.empty() counts as no
		    		// metadata; the comparison is by reference.
		    		if (info == null || info == ShoutcastInfo.empty()) {
		    			infoTitle = item.title;
		    		}
		    		else {
		    			String lineSep = System.getProperty("line.separator");
		    			if (info.getSongTitle().length() > 0) {
		    				// A song title from the metadata goes under the track title after a
		    				// blank line, e.g. "Track" and "Song" give "Track", two separators,
		    				// then "Song".
		    				infoTitle = item.title + lineSep + lineSep + info.getSongTitle();
		    			}
		    			else {
		    				infoTitle = item.title;
		    			}
		    			text = "";
		    			// A status of 0 reads offline and any other value online; listener counts
		    			// and bitrate follow, one per line.
		    			text += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
		    			text += lineSep; 
		    			text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
		    			text += lineSep; 
		    			text += getString(R.string.metadata_peak_listeners, info.peakListeners);
		    			text += lineSep; 
		    			text += getString(R.string.metadata_max_listeners, info.maxListeners);
		    			text += lineSep; 
		    			text += getString(R.string.metadata_bitrate, info.bitrate);
		    		}
		    		infoShoutcast = text;
		    		// Artist, album and year are emptied, so onPrepareDialog hides those sections
		    		// for this info.
		    		infoArtist = "";
		    		infoAlbum = "";
		    		infoYear = "";
		    		infoDescription = item.description;
		    		infoScrollY = 0;
		    		showingTrackInfo = true;
		    		showDialog(INFO_DIALOG_ID);
					isUrlChanged(item.uri);
				}
			});
		}
    }
    
	/**
	 * Checks in order: external storage mounted, a playlist, a valid row, not a live stream and,
	 * for ringtones, a phone; each failure shows its own toast, and success starts
	 * SetRingtoneService with the item, folder and type.
	 */
	private void setTrackAsSound(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
		else if (playlist != null) {
	    	AudioItem audioItem = null;
	    	if (playlist.isValidIndex(index)) {
	    		audioItem = playlist.getItem(index);
	    	}
	   		if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
				}
				else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				}
				else {
					final Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
					ringtoneIntent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_ITEM", audioItem);
					ringtoneIntent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					ringtoneIntent.putExtra("com.miritix.drtumi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					// The outcome comes back as a RINGTONE_SET or ERROR broadcast on
					// ringtoneReceiver.
					this.startService(ringtoneIntent);
				}
			}
	   		else {
	            Toast.makeText(this, getString(R.string.error_could_not_get_selected_item), Toast.LENGTH_LONG).show();
	   		}
		}
		else {
            Toast.makeText(this, getString(R.string.error_no_playlist), Toast.LENGTH_LONG).show();
        }
	}

	private String getSoundTypeName(int ringtoneType) {
		int messageId;
		// Only the alarm, notification and ringtone types are allowed; any other value throws
		// IllegalArgumentException.
		switch (ringtoneType) {
		case RingtoneManager.TYPE_ALARM:
			messageId = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			messageId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			messageId = R.string.ringtone;
			break;
		default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(messageId);
	}
	
    private static String getEventKey() {
		// Lower-casing "Audio" and adding the suffix gives "audio_event".
		return "Audio".toLowerCase() + "_event";
    }

	/**
	 * Clears the in-flight track info fetch, so onSaveInstanceState no longer saves it.
	 */
	void resetTrackInfoState() {
		infoTask = null;
		pendingItem = null;
	}

	/**
	 * Turns missing track info texts into empty strings; dialog 2 fills its views from them.
	 */
	void applyTrackInfo() {
		infoTitle = infoTitle != null ? infoTitle : "";
		infoArtist = infoArtist != null ? infoArtist : "";
		infoAlbum = infoAlbum != null ? infoAlbum : "";
		infoYear = infoYear != null ? infoYear : "";
		infoShoutcast = infoShoutcast != null ? infoShoutcast : "";
		infoDescription = infoDescription != null ? infoDescription : "";
	}

	/**
	 * New track info always opens scrolled to the top.
	 */
	void prepareTrackInfoDisplay() {
		infoScrollY = 0;
	}
}
