/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a transport bar for play, pause, previous, next, shuffle, repeat and seeking.
 * The playlist is built straight from resource arrays, or, when it is expandable, a background
 * playlist manager service loads, expands and saves it and reports back through local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds the player service and registers three local
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so service updates reach
 * the screen only while the activity is started. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the activity's playlist and the service's playlist. Context menu
 * actions can set a track as ringtone, notification or alarm sound after permission round trips,
 * share it, open a track info dialog filled by metadata tasks, or manage cached downloads.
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
 * The activity is its own click listener for the transport buttons, and its own item click and
 * context menu listener for PlaylistAdapter rows.
 */
public class Audio543434 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	private static boolean enabledByDefault = true;
	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static AndromoActivity.ParentNavigationHelper parentHelper = new AndromoActivity.ParentNavigationHelper();

	/**
	 * The texts shown by track info dialog 2. They live in fields and are written to the saved
	 * state bundle, so the dialog can be filled again after the activity is recreated.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track info is being fetched while progress dialog 3 is up. It is saved under
	 * "GettingTrackInfo", and when it is restored, onCreate loads the playlist with a maximum age
	 * of 0.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * isUrlChanged compares a live stream's URI against this value, and a match skips the network
	 * metadata query. The volatile keyword makes a write from another thread visible to the UI
	 * thread.
	 */
	volatile String lastBadUrl;
	private int toolbarColor;
	private String statusText;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * serviceBound becomes true only in onServiceConnected. serviceBindRequested is set before
	 * bindService, so a second onStart during a pending bind does not bind twice. onStop clears
	 * both flags after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private AudioCacheApi cacheSession;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager localBroadcast;
	/**
	 * A track index from the launching intent's "AutoPlayTrack" extra, where -1 means none. It is
	 * used once, by whichever of onServiceConnected or refreshPlaylistView first runs with both a
	 * playlist and a service.
	 */
	private int autoPlayTrack = -1;
	private CacheSyncTask cacheSyncTask;
	/**
	 * True while dialog 2 is meant to be visible. The dialog's OK and cancel handlers clear it,
	 * and it is saved across recreation.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	private View trackInfoView;

	MetadataTask metadataTask;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private boolean playlistExpandable;

	/**
	 * onCreate sets this to false. When it is true, the first track starts as soon as both the
	 * playlist and the service are present.
	 */
	private boolean playFirstTrackOnConnect;
	private boolean retainingInstance;

	private MenuItem refreshMenuItem;
	/**
	 * Records a refresh animation that was requested before the options menu existed.
	 * onCreateOptionsMenu checks it and starts the animation once refreshMenuItem is available.
	 */
	private boolean progressWhenReady;
	/**
	 * Decides whether the refresh item stays in the options menu. It is true only for expandable
	 * playlists.
	 */
	private boolean needsRefresh;
	private Playlist playlist;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate asks AppInfo for the label id. Share text falls back to the app name built
	 * from it.
	 */
	int appLabelId = -1;
	/**
	 * -1 in both fields means no ringtone, notification or alarm request is waiting on a
	 * permission result.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Placeholder tints. applyThemeColors replaces both from onCreate, and again when the toolbar
	 * swatch arrives.
	 */
	private int activeTint = -536870913;
	private int inactiveTint = -536870913;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareShownInBar = true;
	/**
	 * Created on the thread that builds the activity, so posted runnables such as the track info
	 * dialog work run on the main thread.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Once the service connects, the activity's playlist and the service's playlist are
	 * reconciled, and any pending auto play is started.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder exposes the service through serviceRef. Later steps still test
			// audioService for null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			// The seek bar, times and title are refreshed from the service state before any
			// playlist hand-over, so a track that is already playing shows up immediately.
			updatePlayerUi();

			// A paused track of this playlist starts the time label blinking, as a Paused
			// broadcast would.
			if (audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startTimeBlink();
			}

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A service with no playlist, or an empty one, simply takes ours. If the service
				// holds the same playlist, the activity adopts the service's instance so both
				// share one current index and state. If the service holds another playlist, it
				// keeps playing that one.
				if (servicePlaylist == null || servicePlaylist.getCount() == 0) {
					audioService.setPlaylist(playlist);
					// Each hand-over resets the service's error counter and turns auto-resume off.
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// An explicit auto-play index wins over playing the first track. Both triggers are
				// cleared, so a reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstTrackOnConnect = false;
				} else if (playFirstTrackOnConnect) {
					playTrack(0);
					playFirstTrackOnConnect = false;
				}
			}

			// Runs last because getShuffleMode and getRepeatMode may fall back to the now-bound
			// service's modes.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * On connect, switches the cache service to "audio_cache.dat" and then passes the per-activity
	 * cache file name to mergeAndDelete.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.switchCache("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio543434_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// The cached session is dropped along with the binding.
			cacheSession = null;
		}
	};
	private TextView currentTimeView;
	private boolean blinkVisible = false;

	/**
	 * Each tick flips the current-time label between visible and invisible, so the time flashes
	 * while playback is paused. stopTimeBlink stops the timer and forces the label visible.
	 */
	private Blinker blinkTimer = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time, then reposts itself every 1000 ms only while the
	 * service reports playing. Once playback stops the loop ends until updatePlayerUi posts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int seekPosition = audioService.getCurrentPosition();
				// A position of -1 means the service has none, so the label shows 0:00.
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition));
				} else {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Stores the sound type (1 ringtone, 2 notification, 3 alarm) in pendingRequestCode and the
	 * playlist row in pendingTrackIndex, so a permission round trip can finish the job later.
	 * The same 1–3 value doubles as the permission request code that onRequestPermissionsResult
	 * switches on.
	 */
	private void setSoundWithPermission(int type, int playlistPosition) {
		pendingRequestCode = type;
		pendingTrackIndex = playlistPosition;

		// Only external storage write access is checked here. The write-settings check happens
		// earlier, in onContextItemSelected or onActivityResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// When the system wants a rationale, a confirm dialog appears first. OK requests the
			// permission with pendingRequestCode, so the answer lands in
			// onRequestPermissionsResult cases 1 to 3. Cancel, back or the negative button clear
			// the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {

							case DialogInterface.BUTTON_POSITIVE: {
								ActivityCompat.requestPermissions(Audio543434.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;
							}

							case DialogInterface.BUTTON_NEGATIVE:
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
			switch (type) {
				case 1: {
					setAsSound(playlistPosition, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2: {
					setAsSound(playlistPosition, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3: {
					setAsSound(playlistPosition, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			// The pending request is cleared after a direct success, so a later activity result
			// cannot run it again.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Builds the share text. Example: title "Song", artist "Band", album empty and year "1999"
	 * give "Song (Band, 1999)". A remote item then gets a space and its URI appended. Without a
	 * title only the URI is used. The result is wrapped in listening_to; with nothing to name it
	 * is empty, so callers name the app instead.
	 */
	private String describeNowPlaying(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				text = item.title;
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", " + album;
						}
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", " + year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				if (item.isRemote()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return (text.length() > 0) ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * howStale is sent as MAX_AGE_MILLISECS. onCreate passes 0 when track info is being restored
	 * and one day otherwise, and onRestart passes one day. Replies arrive through the LOADED and
	 * NOT_LOADED broadcasts that PlaylistManagerReceiver listens for.
	 */
	private void loadPlaylist(long howStale) {
		Intent msgIntent = new Intent("com.miritix.drtumi.Audio543434.PlaylistManager.action.LOAD", null, this, Audio543434_PlaylistManager.class);
		msgIntent.putExtra(
				"com.miritix.drtumi.PlaylistManager.extra.FILENAME",
				"Audio543434_playlist.json");
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.MAX_AGE_MILLISECS", howStale);
		startService(msgIntent);
	}

	/**
	 * Can be called from metadata callbacks. It clears the in-flight task fields at once, and
	 * posts all view and dialog work to the main-thread handler.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcast) {
		metadataTask = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Dismisses progress dialog 3 before dialog 2 opens.
					removeDialog(3);
					String title;

					String scText;
					// ShoutcastInfo.empty() is compared by reference, so only that exact instance
					// counts as having no stream data. With data, an item titled "Radio" playing
					// "Tune" gets the title "Radio", two line breaks, then "Tune". An empty song
					// title leaves just "Radio".
					if (shoutcast != null && shoutcast != ShoutcastInfo.empty()) {
						String eol = System.getProperty("line.separator");
						title = shoutcast.getSongTitle().length() > 0 ? item.title + eol + eol + shoutcast.getSongTitle() : item.title;
						scText = getString(shoutcast.status != 0 ? R.string.metadata_status_online
								: R.string.metadata_status_offline) +
								eol +
								getString(R.string.metadata_current_listeners, shoutcast.currentListeners, shoutcast.uniqueListeners) +
								eol +
								getString(R.string.metadata_peak_listeners, shoutcast.peakListeners) +
								eol +
								getString(R.string.metadata_max_listeners, shoutcast.maxListeners) +
								eol +
								getString(R.string.metadata_bitrate, shoutcast.bitrate);
					} else {
						title = item.title;
						scText = "";
					}

					// Store everything so we can re-create the dialog if we need
					// to after an orientation change.
					trackInfoTitle = title;
					trackInfoShoutcast = scText;
					// Artist, album and year are not shown for these items. Blanking them hides
					// those sections when onPrepareDialog fills dialog 2.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;

					// showDialog(2) triggers onPrepareDialog case 2, which copies the fields set
					// above into the dialog views.
					showDialog(2);

					isUrlChanged(item.uri);
				}
			});
		}
	}

	/**
	 * Gives "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			// OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one
			// icon in the active tint. ALL_TRACKS shows the plain icon in the active tint. Any
			// other value is drawn like OFF.
			switch (mode) {
				case OFF: {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK: {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS: {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					indicatorRepeat.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Applies the mode to the service and the local playlist, redraws the icon, stores it under
	 * REPEAT_MODE with a synchronous commit, and toasts only when text is given. The options menu
	 * passes null, so it stays silent.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}

		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		updateRepeatIcon(newMode);

		SharedPreferences appPrefs = getAppPreferences();

		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Setting SHUFFLE reshuffles the local playlist each time. Setting SEQUENTIAL only changes the
	 * mode field. The new mode is stored under PLAYLIST_MODE, the key loadShuffleMode reads.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioPlaylist = null;
		if (audioService != null) {
			audioPlaylist = audioService.getPlaylist();
		}

		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = newMode;
			if (newMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's playlist is shuffled only when there is no local playlist, or when
				// its order differs from the freshly shuffled local one.
				if ((playlist != null) ? !audioPlaylist.hasSameOrder(playlist) : true) {
					audioPlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(newMode);

		SharedPreferences appPrefs = getAppPreferences();

		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", newMode.name());
				prefsEditor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by the which argument. The
	 * cancel listener covers back presses and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// The pause button shows only when playback is running and the service is playing this
		// playlist. Otherwise play shows, even while another playlist plays.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns false when the cache service is not bound or the name is null or empty. Otherwise
	 * the file at the cache service's path must exist.
	 */
	private boolean hasCachedFile(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * A null URL always counts as unchanged. For example, with lastBadUrl null, the URL "a" counts
	 * as changed.
	 */
	private boolean isUrlChanged(String url) {
		if (url != null) {
			return !url.equals(lastBadUrl);
		}
		return false;
	}

	/**
	 * OK opens the system write-settings screen for this package with request code 50.
	 * onActivityResult then checks the permission again and, if it is granted, continues with
	 * setSoundWithPermission for the stored type and row.
	 */
	private void requestWriteSettingsPermission(int type, int playlistIndex) {
		pendingRequestCode = type;
		pendingTrackIndex = playlistIndex;

		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.miritix.drtumi"));
						startActivityForResult(intent, 50);
						break;
					}

					case DialogInterface.BUTTON_NEGATIVE:
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				clickListener,
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Copies the current track and player state from the service's playlist over to the new one
	// and hands the new playlist to the service.
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new playlist. When the service has no playlist,
		// the new one is handed over without copying any state.
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.prepare();
				// When the service already holds exactly our playlist, the index copy is skipped
				// and only the player state is carried over. When it holds an unrelated playlist,
				// the method returns and the service keeps it.
				if (!currentPlaylist.isIdenticalTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int audioIndex = currentPlaylist.getCurrentIndex();
					// The service playlist's index is trusted only if the item at that index is
					// the track the service actually has. Otherwise the track is found in the new
					// list by item, then by URI. For example, if the playing URI moved from row 3
					// to row 5, the index becomes 5.
					if (audioIndex == -1 || !AudioItem.areSameTrack(
							currentPlaylist.getItem(audioIndex), audioService.getCurrentItem())) {
						// Look the on-deck item up in the new playlist.
						AudioItem onDeckItem = audioService.getCurrentItem();
						if (onDeckItem != null) {
							audioIndex = newPlaylist.indexOf(onDeckItem);
							if (audioIndex == -1) {
								audioIndex = newPlaylist.indexOfUri(onDeckItem.uri);
							}
						} else {
							audioIndex = -1;
						}
					}

					// If no match is found, the index is -1 and the new playlist keeps its own
					// current index.
					if (newPlaylist.isValidIndex(audioIndex)) {
						newPlaylist.setCurrentIndex(audioIndex);
					}
				}

				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.errorCount = 0;
		}
	}

	/**
	 * One Toast object is reused, so quick repeated toggles replace its text instead of stacking
	 * messages in a queue.
	 */
	private void showToast(String toastText) {
		if (toastText != null && toastText.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	private void applyThemeColors(int explicitPrimaryText) {
		// -1 means no explicit colour was given, so the active tint comes from the toolbar theme's
		// primary text colour. onToolbarSwatchReady passes the swatch title colour instead.
		if (explicitPrimaryText == -1) {
			int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (resId != 0) {
				activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemeAttributes(this, resId));
			}
		} else {
			activeTint = explicitPrimaryText;
		}

		// The inactive tint falls back to the active one when the toolbar theme cannot be
		// resolved.
		inactiveTint = activeTint;

		int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (resId != 0) {
			inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, resId), activeTint);
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}

		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
		}

		// The shuffle and repeat indicators start in the inactive tint. updateShuffleIcon and
		// updateRepeatIcon switch them to the active tint when a mode is on.
		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(activeTint);
		}
	}

	/**
	 * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
	 * live stream, and for ringtones a telephony radio. Each failure shows a long toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsSound(int playlistIndex, int ringtoneType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = playlist.isValidIndex(playlistIndex) ? playlist.getItem(playlistIndex) : null;
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
							setRingtoneIntent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_ITEM", selectedItem);
							setRingtoneIntent.putExtra("com.miritix.drtumi.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							setRingtoneIntent.putExtra("com.miritix.drtumi.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(setRingtoneIntent);
						}
					}
				} else {
					Toast.makeText(
							this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(
						this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the local cursor first, even when the play request cannot be sent. Playback needs both
	 * the adapter's item at that row and a service. The service receives our playlist and a play
	 * intent carrying the row as TRACK_INDEX.
	 */
	private void playTrack(int playlistPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(playlistPosition);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(playlistPosition) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.errorCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", playlistPosition);
			startService(intent);
			// A null titleView makes updatePlayerUi reload the title from the service's
			// now-playing text, instead of keeping the previous track's title.
			titleView = null;
			// If the service is not yet bound, the play intent is also used to bind.
			// onServiceConnected then refreshes the UI.
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	/**
	 * Only the three RingtoneManager types used by setAsSound are accepted. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int ringtoneType) {
		int resid;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_NOTIFICATION: {
				resid = R.string.notification_sound;
				break;
			}

			case RingtoneManager.TYPE_ALARM: {
				resid = R.string.alarm_sound;
				break;
			}

			case RingtoneManager.TYPE_RINGTONE: {
				resid = R.string.ringtone;
				break;
			}

			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(resid);
	}

	/**
	 * statusText is updated even when the view is missing. It is saved and restored with the
	 * instance state, and decides whether the no_track placeholder is showing.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// Registers an empty playlist, with its storage key and current modes, as the manager's
		// current playlist. It then sends the resource array ids to fill it, asks for a save
		// afterwards, and spins the refresh item until PLAYLIST_EXPANDED or an ERROR_EXPANDING
		// broadcast stops it.
		Intent msgIntent = new Intent("com.miritix.drtumi.Audio543434.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio543434_PlaylistManager.class);
		Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.storageKey = "Audio543434/playlist_0";
		playlistBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.activityClassName = getClass().getName();
		Audio543434_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILES_RES_ID", R.array.Audio543434_track_files);
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio543434_track_titles);
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio543434_track_descriptions);
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio543434_track_types);
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543434_playlist.json");
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(msgIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on the first call and rebinds it on later calls. A pending auto-play
	 * starts only when the service is stopped, or is paused on a different playlist.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(
					this,
					this,
					this,
					playlist,
					R.layout.audio_list_row_audio543434));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		// The list scrolls back to the saved first visible row each time the adapter is bound or
		// rebound.
		restoreListPosition();
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
			} else {
				if (!playFirstTrackOnConnect) {
					return;
				}
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() ||
						(audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
			}
			// Cleared only when both playlist and service exist. Otherwise the request waits for
			// onServiceConnected.
			playFirstTrackOnConnect = false;
		}
	}

	/**
	 * An app-wide preferences file for shuffle and repeat modes, separate from the per-activity
	 * preferences that hold the list position.
	 */
	private SharedPreferences getAppPreferences() {
		return getSharedPreferences("com.miritix.drtumi.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * A stored mode always wins. Because loadRepeatMode reads with an OFF default, the playlist
	 * and service fallbacks are used only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();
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
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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
	 * valueOf throws IllegalArgumentException if the stored name matches no RepeatMode constant.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences appPrefs = getAppPreferences();
		return (appPrefs != null) ?
				Playlist.RepeatMode.valueOf(appPrefs.getString(
						"REPEAT_MODE",
						Playlist.RepeatMode.OFF.name())) :
				null;
	}

	/**
	 * valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode constant.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences appPrefs = getAppPreferences();
		return (appPrefs != null) ?
				Playlist.ShuffleMode.valueOf(appPrefs.getString(
						"PLAYLIST_MODE",
						Playlist.ShuffleMode.SEQUENTIAL.name())) :
				null;
	}

	/**
	 * Reads the row saved by saveListPosition, defaulting to 0, and scrolls to it when a layout
	 * manager exists.
	 */
	private void restoreListPosition()
	{
		int listIndex = 0;
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		// Save the first visible list index and the current playlist state
		if (layoutManager != null) {
			// NO_POSITION, when no row is fully visible, is stored as row 0. The player state and
			// current track index are written in the same commit.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Most UI updates are gated on this check, so the screen shows live progress only while the
	 * service plays a playlist considered the same as ours.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings() {
		boolean result;
		// Before Android M apps cannot be asked for this permission, so the check always passes
		// there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		} else {
			result = true;
		}
		return result;
	}

	private boolean hasTelephony() {
		boolean result = true;
		// A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE disables the
		// ringtone option.
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
				result = false;
			}
		}
		return result;
	}

	private void startTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Without a menu item yet, the request is remembered in progressWhenReady, and
	 * onCreateOptionsMenu starts the animation later.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressWhenReady = false;
	}

	private void updatePlayerUi() {
		// The seek bar is looked up on every call because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is reloaded from the service only when the view was reset, no
					// title is set, or the no_track placeholder is showing. This keeps an error
					// message or other text from a broadcast in place.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPosition = audioService.getCurrentPosition();
					if (seekPosition != -1) {
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					} else {
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						// Starts the once-a-second progress loop. Nothing posts the updater when
						// the service is paused or stopped.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is attached on each call. It seeks only for user drags while this
				// playlist plays, and the time label follows the finger either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {

								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.format(progress));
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
				// When another playlist or none is playing, the controls reset to a disabled
				// no-track state and the list rows redraw.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The manager saves whatever playlist is registered as current, so the activity's playlist is
	 * registered just before SAVE is sent.
	 */
	private void savePlaylist() {
		Intent msgIntent = new Intent("com.miritix.drtumi.Audio543434.PlaylistManager.action.SAVE", null, this, Audio543434_PlaylistManager.class);
		msgIntent.putExtra("com.miritix.drtumi.PlaylistManager.extra.FILENAME", "Audio543434_playlist.json");
		Audio543434_PlaylistManager.setCurrentPlaylist(playlist);
		startService(msgIntent);
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private void stopTimeBlink() {
		if (blinkTimer != null) {
			if (currentTimeView != null) {
				blinkTimer.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			switch (mode) {
				case SEQUENTIAL: {
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				case SHUFFLE: {
					indicatorShuffle.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
					break;
				}

				default: {
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes, such as a row without a position, are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index) {
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem selectedItem = playlist.getItem(index);
			if (selectedItem != null) {
				menu.setHeaderTitle(selectedItem.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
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

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio543434_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 50 is the code used by requestWriteSettingsPermission. If the permission was granted,
		// the stored request continues; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			// Play sends the service our playlist and the play action with the current index, or 0
			// without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.errorCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only when it plays this playlist. Otherwise
				// they just move the local cursor and redraw the rows.
				if (isPlayingThisPlaylist()) {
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
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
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
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode;
				String toastText;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
				setShuffleMode(newMode, toastText);
			} else if (id == R.id.indicator_repeat) {
				// Each tap moves the repeat mode one step: OFF to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, and ALL_TRACKS back to OFF.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Rows are addressed by item id. -1 is not a playlist row, so it goes to the superclass.
		int playlistIndex = item.getItemId();

		if (playlistIndex == -1) {
			return super.onContextItemSelected(item);
		}

		Intent audioIntent = null;
		boolean logAnalytics = false;

		switch (item.getGroupId()) {
			case 6: { // track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						pendingTrackInfoItem = selectedItem;
						// Dialog 3 shows progress, and its onPrepareDialog starts the metadata
						// fetch for pendingTrackInfoItem.
						showDialog(3);
					}
				}
				break;
			}

			case 1: { // ringtone
				if (ringtoneMenuEnabled) {
					// Without write-settings access, the system settings screen is requested
					// first. The sound is then set from onActivityResult.
					if (canWriteSettings()) {
						setSoundWithPermission(1, playlistIndex);
					} else {
						requestWriteSettingsPermission(1, playlistIndex);
					}
				}
				break;
			}

			case 2: { // notification sound
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(2, playlistIndex);
					} else {
						requestWriteSettingsPermission(2, playlistIndex);
					}
				}
				break;
			}

			case 3: { // alarm sound
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						setSoundWithPermission(3, playlistIndex);
					} else {
						requestWriteSettingsPermission(3, playlistIndex);
					}
				}
				break;
			}

			case 4: { // share
				if (shareMenuEnabled) {
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(playlistIndex);
						if (selectedItem != null) {
							String playingText = describeNowPlaying(selectedItem);
							// An item with no title or URI gives empty text, so the share names
							// the app instead.
							if (playingText.length() == 0) {
								playingText = getString(
										R.string.listening_to, AppInfo.getAppName(this, appLabelId));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, playingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			case 11: { // download and play
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {

						// Each PendingIntent gets its own request code from IdGenerator.
						// Intent equality ignores extras, so reusing a code for an equal intent
						// would hand back an earlier PendingIntent that still carries its old
						// extras.
						int cacheRequestCode = IdGenerator.nextId();
						// Prepare an intent to start the audio service
						Playlist listItems = playlist;
						String title = selectedItem.title;
						// The play intent carries the playlist id, the manager's action prefix, an
						// optional title and a pending playlist load intent, so the service can
						// find the playlist when the download finishes.
						Intent playIntent = new Intent("com.miritix.drtumi.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.miritix.drtumi.extra.TRACK_INDEX", playlistIndex);
						playIntent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);

						if (listItems != null) {
							playIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_ID", listItems.id);
						}
						playIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_MANAGER_PREFIX", Audio543434_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.miritix.drtumi.extra.TITLE", title);
						}

						// The play intent carries a pending intent that loads the playlist.
						Intent loadIntent = Audio543434_PlaylistManager.createLoadIntent(
								this,
								"Audio543434_playlist.json");
						PendingIntent onLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
						playIntent.putExtra("com.miritix.drtumi.extra.PLAYLIST_LOAD_INTENT", onLoadIntent);

						// The cache service gets a pending intent that wraps the play intent.
						PendingIntent playIntentPending = PendingIntent.getService(this, cacheRequestCode, playIntent, 0);

						if (playIntentPending != null) {
							if (audioCacheService != null) {
								// A bound cache service gets the request directly. Otherwise a
								// DOWNLOAD intent is built and started once after the switch.
								audioCacheService.download(selectedItem.uri, false, true, playIntentPending);
							} else {
								audioIntent = new Intent(
										"com.miritix.drtumi.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								audioIntent.putExtra("com.miritix.drtumi.extra.FROM_URI", selectedItem.uri);
								audioIntent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", true);
								audioIntent.putExtra("com.miritix.drtumi.extra.AUTOPLAY_INTENT", playIntentPending);
							}
							logAnalytics = true;
						} else {
							Toast.makeText(
									this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}

			case 12: { // download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
						// An unbound cache service gets a DOWNLOAD intent with autoplay off. A
						// bound one queues the URI directly.
						if (audioCacheService == null) {
							audioIntent = new Intent(
									"com.miritix.drtumi.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							audioIntent.putExtra("com.miritix.drtumi.extra.FROM_URI", selectedItem.uri);
							audioIntent.putExtra("com.miritix.drtumi.extra.AUTOPLAY", false);
						} else {
							audioCacheService.queueDownload(selectedItem.uri);
						}
					}
				}
				break;
			}

			case 13: { // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15: { // play
				playTrack(playlistIndex);
				logAnalytics = true;
				break;
			}

			case 16: { // pause
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				}
				break;
			}

			case 17: { // stop
				if (audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
					audioService.errorCount = 0;
					audioService.setAutoResume(false);
					audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				}
				break;
			}

			case 18: { // restart from the beginning
				if (audioService != null && playlist != null) {
					boolean cacheChanged = false;
					// For the current track of this playlist, playback seeks to 0 and the stored
					// progress is reset. For any other row, only the stored progress is reset, and
					// only if the cache service is bound.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(playlistIndex)) {
						audioService.errorCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
						}
						cacheChanged = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemProgress(playlist.getItemUri(playlistIndex), 0);
						cacheChanged = true;
					}

					if (cacheChanged) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			case 19: { // remove download
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(playlistIndex);
					if (selectedItem != null) {
						if (audioCacheService == null) {
							audioIntent = new Intent(
									"com.miritix.drtumi.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							audioIntent.putExtra("com.miritix.drtumi.extra.FROM_URI", selectedItem.uri);
						} else {
							audioCacheService.deleteCache(selectedItem.uri);
						}
					}
				}
				break;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Actions that start a service by intent set audioIntent. It is started here once,
		// after the switch.
		if (audioIntent != null) {
			startService(audioIntent);
		}

		if (logAnalytics) {
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The layout chosen in setContentView has to be in place before the controls stub is
		// inflated and the buttons are looked up below.
		super.onCreate(savedInstanceState);

		localBroadcast = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio543434_activity_title);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated layout's own id, so findViewById(R.id.music_controls) later
			// finds the inflated LinearLayout, for example in onToolbarSwatchReady.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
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


		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// setRecyclerView and its layout manager come first, because restoreListPosition and
		// refreshPlaylistView rely on them.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean trackInfoFetchPending = false;

		if (appLabelId == -1) {
			appLabelId = AppInfo.getAppLabelId(this);
		}

		// Restores dialog texts, the pending fetch, the status title and the refresh flags written
		// by onSaveInstanceState.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoFetchPending = (pendingTrackInfoItem != null);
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
			progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstTrackOnConnect = false;

		// While the manager is idle, the expandable flag is computed now. Expandable lists load
		// through the manager, and a fixed list is built directly from resource arrays with the
		// stored modes.
		if (!Audio543434_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio543434_track_types, R.array.Audio543434_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// A maximum age of 0 is used while track info is being restored; otherwise one day
				// is used.
				loadPlaylist(trackInfoFetchPending || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
			} else {
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.storageKey = "Audio543434/playlist_0";
				Playlist.PlaylistBuilder loadedBuilder = playlistBuilder.fromResources(this,
						R.array.Audio543434_track_files,
						R.array.Audio543434_track_titles,
						R.array.Audio543434_track_descriptions,
						R.array.Audio543434_track_types
				);
				loadedBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loadedBuilder.shuffleMode = getShuffleMode();
				loadedBuilder.repeatMode = getRepeatMode();
				loadedBuilder.activityClassName = getClass().getName();
				playlist = loadedBuilder.build();
				refreshPlaylistView();
			}
		} else {
			// A manager already busy from an earlier instance keeps working. The flags are
			// computed only on a fresh start, because the saved state already carries them
			// otherwise.
			if (savedInstanceState == null) {
				needsRefresh = playlistExpandable =
						Playlist.isExpandable(this,
								R.array.Audio543434_track_types, R.array.Audio543434_track_files);
			}

			if (Audio543434_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 asks applyThemeColors to derive the tints from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
			case 2: { // track info
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, so onPrepareDialog and
				// onSaveInstanceState can reach its text and scroll views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			}

			case 3: { // progress while getting track info
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog also cancels the running metadata task,
						// so no info dialog opens afterwards.
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem item;

		// When shown in the bar, share is forced to always show with its icon. Otherwise it is
		// removed.
		if (shareShownInBar) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only for expandable playlists, and a pending animation request
		// starts as soon as the item exists.
		if (needsRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running metadata task is cancelled so its callback cannot show dialogs on a destroyed
		// activity.
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Intent audioIntent;

		switch (item.getItemId()) {
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.share: {
				String playingText = "";

				// With a loaded track, the share text is the service's now-playing text plus the
				// URI of a remote item. Without one, it falls back to the playlist's current item,
				// and then to the app name.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						playingText = getString(R.string.listening_to, title);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote()) {
						if (playingText.length() > 0) {
							playingText += " ";
						}
						playingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					playingText = describeNowPlaying(playlist.getCurrentItem());
				}

				if (playingText.length() == 0) {
					playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appLabelId));
				}

				audioIntent = new Intent(Intent.ACTION_SEND);
				audioIntent.setType("text/plain");
				audioIntent.putExtra(Intent.EXTRA_TEXT, playingText);
				startActivity(audioIntent);

				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(audioIntent);
				}
				handled = true;
				break;
			}

			case R.id.repeat_mode_off: {
				// The repeat menu items count as handled only with a playlist. Otherwise they fall
				// through to the superclass.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				// The shuffle items leave handled false, so super.onOptionsItemSelected still
				// receives them after the mode changes.
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			default:
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position and current track are saved on every pause, so restoreListPosition
		// finds them on the next bind.
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 3: {
				AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					// Live streams are queried over the network unless their URI equals
					// lastBadUrl. For that URI the info dialog opens with empty shoutcast data.
					if (item.type.isLiveStream()) {
						if (isUrlChanged(item.uri)) {
							pendingTrackInfoItem = item;
							UrlMetadataTask urlTask = new UrlMetadataTask(new Audio543434_UrlTrackInfoCallback(this, item));
							metadataTask = urlTask;
							urlTask.execute(item.uri);
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackInfoItem = item;
						final AudioItem myItem = item;

						DialogCallback callback = new Audio543434_FileTrackInfoCallback(this, myItem);

						// Asset tracks open a descriptor for the file, prefixed with the playlist
						// folder when it has one. Other tracks pass their URI to FileMetadataTask.
						if (myItem.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(callback);
							metadataTask = assetTask;
							try {
								String filePath = myItem.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder)) {
									filePath = folder + "/" + filePath;
								}
								assetTask.execute(getAssets().openFd(filePath));
							} catch (IOException e) {
								e.printStackTrace();
								metadataTask = null;
								pendingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio543434_ShowTrackInfoRunnable(this, myItem));
								}
							}
						} else {
							FileMetadataTask fileTask = new FileMetadataTask(callback);
							metadataTask = fileTask;
							fileTask.execute(myItem.uri);
						}
					}
				} else {
					// Dialog 3 reopened without a pending item, for example after recreation,
					// posts a runnable to clear the track info state.
					if (handler != null) {
						handler.post(new Audio543434_ClearTrackInfoRunnable(this));
					}
				}
				break;
			}

			case 2: {
				// Each section's heading, rule and text are shown only when its field is
				// non-empty. A missing title shows the track_has_no_title string instead.
				if (showingTrackInfo && trackInfoView != null) {
					TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null) {
						titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollView != null)
							{
								// The scroll is posted so it runs after layout, when the
								// description's height is known. trackInfoScrollY comes from the
								// saved state, or is 0 for new info.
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
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The radio items in the shuffle and repeat submenus are checked to match the stored modes
		// each time the menu opens.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
						R.id.shuffle_mode_off :
						R.id.shuffle_mode_on;
				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case OFF:
					default: {
						id = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK: {
						id = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS: {
						id = R.id.repeat_mode_all;
						break;
					}
				}

				MenuItem subItem = subMenu.findItem(id);
				if (subItem != null) {
					subItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Codes 1 to 3 match the sound types used in setSoundWithPermission. A grant sets the
			// sound for the stored row, and a denial does nothing.
			case 1: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending request is cleared whatever the result, including for codes the superclass
		// handled.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed on return. An already expanded list is expanded
		// again, and a saved list is reloaded if it is older than one day.
		if (playlistExpandable) {
			AdHelper.reload();
			PlaylistStatus status = Audio543434_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view, so the description reopens at the
		// same place.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needsRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	public void onStart() {
		super.onStart();

		// playerType is refreshed from preferences on each start.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound) {
			if (!serviceBindRequested) {
				serviceBindRequested = true;
				// Binding with the START action creates the service if needed. onServiceConnected
				// completes the playlist hand-over.
				Intent intent = new Intent("com.miritix.drtumi.audio.action.START", null, this, AudioService.class);
				intent.putExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// Receivers are registered only when their field is null. onStop unregisters them and
		// nulls the fields, so each start registers a fresh set once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.drtumi.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.miritix.drtumi.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.miritix.drtumi.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.miritix.drtumi.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcast.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.drtumi.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.miritix.drtumi.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcast.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updatePlayerUi();
	}

	@Override
	public void onStop() {
		super.onStop();

		// An expandable playlist is saved on stop unless the manager is already saving or
		// expanding.
		if (playlistExpandable) {
			if (!Audio543434_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding clears both bind flags, so the next onStart binds again.
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcast.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			localBroadcast.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcast.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Cached views are dropped so the next lookup finds the current views.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
		// A background colour of -1 leaves the music controls' background unchanged. The title
		// colour always drives applyThemeColors.
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(titleColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Neither result needs any handling here.
			if ("com.miritix.drtumi.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.miritix.drtumi.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// syncService is decided before playlist is replaced. The service is updated
				// afterwards only if it had no playlist or held the same one as the old playlist.
				boolean syncService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist mgrPlaylist = Audio543434_PlaylistManager.getCurrentPlaylist();

				if (mgrPlaylist != null) {
					// The manager's playlist is adopted with the stored repeat and shuffle modes,
					// merged with the service's current track, shown, and saved again.
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					savePlaylist();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}

					updatePlayerUi();

					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startTimeBlink();
					}
				}
			} else if ("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A playlist that could not be loaded is rebuilt from resources by expanding it.
				expandPlaylist();
			} else if ("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// This mirrors the LOADED path without saving, since the expand request already
				// asks the manager to save, and it always stops the refresh animation.
				boolean syncService = true;
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSamePlaylist(playlist))) {
					syncService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist mgrPlaylist = Audio543434_PlaylistManager.getCurrentPlaylist();

				if (mgrPlaylist != null) {
					playlist = mgrPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIcons();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.errorCount = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Nothing to do.
			} else if ("com.miritix.drtumi.Audio543434.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.miritix.drtumi.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that matches no
					// PlaylistStatus. Only ERROR_EXPANDING needs a reaction.
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}

						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Broadcasts about another playlist are ignored, so this screen does not show a
			// different list's progress or title.
			if (!isPlayingThisPlaylist()) {
				// We're not the current playlist. Don't bother updating the title.
				return;
			}

			if ("com.miritix.drtumi.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.miritix.drtumi.extra.STATE");
				intent.getIntExtra("com.miritix.drtumi.extra.PLAYER_TYPE", 0);

				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

				switch (state) {
					// Preparing shows the new title and the pause button right away, and resets
					// the time to 0:00 before playback starts.
					case Preparing:	{
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopTimeBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}

					case Playing: {
						updatePlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					}

					case Stopped: {
						resetProgress();

						updatePlayPauseButtons(false);
						stopTimeBlink();
						// On stop, a real track title is blanked. The no_track placeholder is left
						// as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					default: {
						break;
					}
				}

				// Each state change redraws the rows, so per-row playing indicators follow the
				// service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.miritix.drtumi.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.miritix.drtumi.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String title = intent.getStringExtra("com.miritix.drtumi.extra.NOW_PLAYING_TEXT");
				// Empty text shows the no_track placeholder. While stopped, a real title gets
				// blank text, matching the Stopped handling above.
				if (title == null || title.length() == 0) {
					title = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						title = "";
					}
				}
				setTrackTitle(title);
			} else if ("com.miritix.drtumi.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.miritix.drtumi.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Brings cache entries for the playlist's items in line with the files on disk and the current
	 * playback state, and redraws the list if anything changed. host must be set before execute,
	 * because doInBackground reads the activity's fields.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio543434 host;

		@Override
		protected final Object doInBackground(Object... params) {
			boolean updateUi = false;

			if (host.playlist != null && host.audioCacheService != null) {
				// With keepCachedFiles off, haveSavedFile is always false, so offline flags are
				// cleared and downloaded entries drop to NONE even when their files exist.
				boolean keepCachedFiles = CachePolicy.isKeepCachedFilesEnabled();
				boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

				if (host.audioService != null) {
					// The on-deck item is the service's current item only when the service plays
					// this playlist. Otherwise AudioItem.empty() stands in, so no row counts as on
					// deck.
					boolean isCurrentlyPlaying = host.playlist.isSamePlaylist(host.audioService.getPlaylist());

					AudioItem currentItem = isCurrentlyPlaying ?
							host.audioService.getCurrentItem() : AudioItem.empty();
					int count = host.playlist.getCount();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean onDeck = item.isSameTrack(currentItem);
							if (host.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								// An offline entry without a saved file loses its offline flag. A
								// downloaded entry becomes offline when its file is present, and
								// goes back to NONE when it is not.
								if (cacheItem.offline) {
									boolean haveSavedFile = keepCachedFiles && host.hasCachedFile(cacheItem.fileName);
									if (!haveSavedFile) {
										host.audioCacheService.setItemFlag(uri, false);
										updateUi = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean haveSavedFile = keepCachedFiles && host.hasCachedFile(cacheItem.fileName);
									if (haveSavedFile) {
										host.audioCacheService.setItemFlag(uri, true);
									} else {
										host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updateUi = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// Entries still queued are requested again when auto download is
								// enabled. Live streams and items that cannot be downloaded are
								// skipped.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()) {
										if (!item.type.isLiveStream()) {
											host.audioCacheService.queueDownload(
													item.uri);
										}
									}
								} else if (state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) {
									// Reset items that are no longer the on-deck item of the playing playlist.
									if (!(isCurrentlyPlaying && onDeck)) {
										host.audioCacheService.setState(uri,
												CacheItem.CacheState.STOPPED);
										updateUi = true;
									}
								}
							}

							// Update the on-deck item with the current playback state.
							if (isCurrentlyPlaying && onDeck) {
								// The on-deck row gets STREAMING or PLAYING while the service
								// plays, and PAUSED while it is paused. A stopped service leaves
								// the row unchanged.
								if (host.audioService.isPlaying()) {
									if (host.audioService.isStreaming()) {
										host.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										host.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									updateUi = true;
								} else if (host.audioService.isPaused()) {
									host.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									updateUi = true;
								}
							}
						}
					}
				} else {
					// Without a service, only the offline and downloaded states are reconciled.
					// Rows that need no change are skipped with continue, so they do not trigger a
					// redraw.
					int count = host.playlist.getCount();
					for (int i = 0; i < count && !this.isCancelled(); ++i) {
						AudioItem item = host.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (host.audioCacheService.contains(uri))
							{
								CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
								if (cacheItem.offline) {
									boolean haveSavedFile = keepCachedFiles && host.hasCachedFile(cacheItem.fileName);
									if (haveSavedFile) {
										continue;
									}
									host.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									boolean haveSavedFile = keepCachedFiles && host.hasCachedFile(cacheItem.fileName);
									if (haveSavedFile) {
										host.audioCacheService.setItemFlag(uri, true);
									} else {
										host.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								updateUi = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(updateUi);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			boolean updateUi = (Boolean) result;

			// A cancelled task, for example one cancelled in onStop, never touches the list.
			if (!this.isCancelled()) {
				if (updateUi) {
					if (host.recyclerView != null) {
						RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Clears the in-flight track info fetch, so onSaveInstanceState no longer saves it.
	 */
	void resetTrackInfoState() {
		metadataTask = null;
		pendingTrackInfoItem = null;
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
