/*
 * Playback service that drives one MediaPlayer at a time through a Playlist. onStartCommand maps
 * the actions to play, pause, stop, previous and next. startTrack builds a new player for the
 * playlist's current index and prepares it asynchronously, and onPrepared, onCompletion and
 * onError move the state on from there. setState keeps state and the playlist's playerState
 * together and broadcasts every change through LocalBroadcastManager. Audio focus is requested for
 * each track and on resume and given up in stop, and a focus loss pauses. The static instance lets
 * playlist loaders on other threads hand in fresh copies, which are applied on the main thread.
 */
package com.miritix.drtumi;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Screens bind it to read its state and start it with the play,
 * pause, stop, previous and next actions; it reports every change as a local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener
{
	public enum PlaybackState
	{
		Preparing, Playing, Paused, Stopped
	}

	static final String ACTION_PLAY = "com.miritix.drtumi.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.miritix.drtumi.audio.action.PAUSE";
	static final String ACTION_STOP = "com.miritix.drtumi.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.miritix.drtumi.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.miritix.drtumi.audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = "com.miritix.drtumi.extra.TRACK_INDEX";
	static final String EXTRA_STATE = "com.miritix.drtumi.extra.STATE";
	static final String EXTRA_PLAYER_TYPE = "com.miritix.drtumi.extra.PLAYER_TYPE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.miritix.drtumi.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.miritix.drtumi.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.miritix.drtumi.extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = "com.miritix.drtumi.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.miritix.drtumi.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.miritix.drtumi.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.miritix.drtumi.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.miritix.drtumi.broadcast.ERROR";

	/**
	 * After this many player errors in a row the service stops instead of moving on.
	 */
	private static final int MAX_ERRORS = 3;

	/**
	 * The created service, if any; used on the main thread only.
	 */
	private static AudioService instance;

	/**
	 * Player errors in a row; a track that starts playing sets it back to 0.
	 */
	public int errorCount;

	/**
	 * Set by setPlaylist or adopt. previous, next and the end of a track all move through it.
	 */
	private Playlist playlist;
	/**
	 * The track the player holds. It is null before the first track and after stop.
	 */
	private AudioItem currentItem;
	/**
	 * A new player is built for each track, and the field is null once the player is released.
	 */
	private MediaPlayer player;
	/**
	 * True between onPrepared and the next releasePlayer. Every call that needs a prepared player
	 * checks it first.
	 */
	private boolean prepared;
	private PlaybackState state = PlaybackState.Stopped;
	private boolean autoResume = true;
	/**
	 * Set only for a transient loss, so playback paused by AUDIOFOCUS_LOSS never resumes by
	 * itself.
	 */
	private boolean pausedForFocus;

	/**
	 * Called by the playlist managers on their worker thread when a saved playlist was loaded: a
	 * service playing another copy of that playlist takes the loaded one, keeping its track.
	 */
	public static void onPlaylistLoaded(Playlist loaded)
	{
		offer(loaded, false);
	}

	/**
	 * Called by the playlist managers on their worker thread with the expanded playlist: as a loaded
	 * one, and it also keeps the repeat and shuffle modes, which the expansion does not carry.
	 */
	public static void onPlaylistExpanded(Playlist expanded)
	{
		offer(expanded, true);
	}

	private static void offer(final Playlist copy, final boolean keepModes)
	{
		// Hands the work to the main thread, where instance and the playlist are read and written,
		// so the loader threads never touch the service directly.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				AudioService service = instance;
				// Acts only when the service holds a different object of the same playlist. Its
				// own object, or a different playlist, is left alone.
				if (service != null && service.playlist != null && service.playlist != copy
						&& service.playlist.isSamePlaylist(copy))
				{
					if (keepModes)
					{
						// The service's current modes overwrite the copy's modes before the copy
						// takes over.
						copy.repeatMode = service.playlist.repeatMode;
						copy.shuffleMode = service.playlist.shuffleMode;
					}
					service.adopt(copy);
				}
			}
		});
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Cleared in onDestroy only by this same instance, so an older service never clears a
		// newer one's reference.
		instance = this;
	}

	@Override
	public void onDestroy()
	{
		// Releases the player before giving focus back.
		releasePlayer();
		getAudioManager().abandonAudioFocus(this);
		if (instance == this)
		{
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent or an unknown action does nothing.
		String action = (intent != null) ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action))
		{
			// Without EXTRA_TRACK_INDEX the index is -1, which play treats as resume, or play the
			// current track.
			play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
		}
		else if (ACTION_PAUSE.equals(action))
		{
			pause();
		}
		else if (ACTION_STOP.equals(action))
		{
			stop();
		}
		else if (ACTION_PREVIOUS.equals(action) && playlist != null)
		{
			// Previous and next need a playlist. The playlist moves its index first, and
			// startTrack then loads whatever index the playlist gives.
			playlist.previous();
			startTrack(playlist.getCurrentIndex());
		}
		else if (ACTION_NEXT.equals(action) && playlist != null)
		{
			// Marked MANUAL, whereas advance at the end of a track passes AUTOMATIC.
			playlist.next(Playlist.AdvanceReason.MANUAL);
			startTrack(playlist.getCurrentIndex());
		}
		return START_NOT_STICKY;
	}

	/**
	 * These getters return the action strings so that screens can build intents for this service.
	 */
	public String getPlayAction()
	{
		return ACTION_PLAY;
	}

	public String getPauseAction()
	{
		return ACTION_PAUSE;
	}

	public String getStopAction()
	{
		return ACTION_STOP;
	}

	public String getPreviousAction()
	{
		return ACTION_PREVIOUS;
	}

	public String getNextAction()
	{
		return ACTION_NEXT;
	}

	public PlaybackState getState()
	{
		return state;
	}

	public boolean isPreparing()
	{
		return state == PlaybackState.Preparing;
	}

	public boolean isPlaying()
	{
		return state == PlaybackState.Playing;
	}

	public boolean isPaused()
	{
		return state == PlaybackState.Paused;
	}

	public boolean isStopped()
	{
		return state == PlaybackState.Stopped;
	}

	public boolean hasTrack()
	{
		return currentItem != null;
	}

	/**
	 * True when the loaded track comes over the network.
	 */
	public boolean isStreaming()
	{
		return currentItem != null && currentItem.isRemote();
	}

	public AudioItem getCurrentItem()
	{
		return currentItem;
	}

	public String getNowPlayingText()
	{
		// Without a track, the no_track string is shown.
		return (currentItem != null) ? currentItem.title : getString(R.string.no_track);
	}

	/**
	 * Position in ms, or -1 while no track is ready.
	 */
	public int getCurrentPosition()
	{
		// player is never null while prepared is true, because releasePlayer clears both together.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Duration in ms, or -1 while no track is ready.
	 */
	public int getDuration()
	{
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(int ms)
	{
		// A seek before preparation is ignored rather than queued, and only a seek passed to the
		// player is broadcast.
		if (prepared)
		{
			player.seekTo(ms);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
		}
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}

	/**
	 * Sets the list that previous, next and the end of a track move in (null for none); the loaded
	 * track keeps playing.
	 */
	public void setPlaylist(Playlist newPlaylist)
	{
		playlist = newPlaylist;
		if (playlist != null)
		{
			// The new playlist takes the current state at once instead of waiting for the next
			// setState.
			playlist.playerState = state;
		}
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode)
	{
		// With no playlist the mode is dropped, and getRepeatMode keeps answering OFF.
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode()
	{
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode()
	{
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Whether playback paused for another app's sound starts again by itself when that ends.
	 */
	public void setAutoResume(boolean autoResume)
	{
		this.autoResume = autoResume;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer)
	{
		prepared = true;
		// A pause while preparing leaves the track ready but paused.
		if (state == PlaybackState.Preparing)
		{
			mediaPlayer.start();
			errorCount = 0;
			setState(PlaybackState.Playing);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		// Reached at the natural end of a track, when the playlist chooses the next index.
		advance();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
	{
		// With MAX_ERRORS at 3, the first and second failures in a row broadcast the error and
		// move on to the next track, and the third stops instead.
		errorCount++;
		boolean moveOn = errorCount < MAX_ERRORS;
		// The title is read before stop, because stop clears currentItem.
		String title = (currentItem != null) ? currentItem.title : "";
		if (! moveOn)
		{
			// Stopping before the error broadcast means screens already see Stopped when the error
			// arrives.
			stop();
		}
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, "Cannot play " + title);
		broadcast(intent);
		if (moveOn)
		{
			advance();
		}
		// Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
		// well.
		return true;
	}

	@Override
	public void onAudioFocusChange(int focusChange)
	{
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
		{
			// Resumes only after a transient pause, with autoResume on and the track still paused.
			if (pausedForFocus && autoResume && state == PlaybackState.Paused)
			{
				resume();
			}
			pausedForFocus = false;
		}
		else if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
		{
			pause();
			// Any loss while playing or preparing pauses. Only the transient kinds, ducking
			// included, allow a later resume.
			pausedForFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
		}
	}

	/**
	 * Plays the track at index; -1 resumes a paused track or plays the playlist's current one. The
	 * track already loaded is resumed if paused and left alone if playing.
	 */
	private void play(int index)
	{
		if (playlist == null)
		{
			return;
		}
		// An index of -1, or the current index with the same item already loaded, counts as the
		// loaded track.
		if (index < 0 || (index == playlist.getCurrentIndex() && AudioItem.areSameTrack(playlist.getItem(index), currentItem)))
		{
			if (state == PlaybackState.Paused)
			{
				resume();
				return;
			}
			// A playing or preparing track is left as it is.
			if (state != PlaybackState.Stopped)
			{
				return;
			}
		}
		// Otherwise starts afresh. Math.max turns a negative current index into 0, so play(-1) on
		// a playlist with no current track starts its first item.
		startTrack((index >= 0) ? index : Math.max(playlist.getCurrentIndex(), 0));
	}

	private void startTrack(int index)
	{
		AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		// No playlist, or no item at that index, stops the service. advance relies on this.
		if (item == null)
		{
			stop();
			return;
		}
		// The index is set before the player changes, so the playlist always agrees with
		// currentItem.
		playlist.setCurrentIndex(index);
		// The old player is released before the new one is made, so only one exists at a time.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		// Preparing is broadcast first, then the track change and its title, all before the data
		// source is set.
		setState(PlaybackState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		text.putExtra(EXTRA_NOW_PLAYING_TEXT, item.title);
		broadcast(text);
		getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		try
		{
			if (item.isAsset())
			{
				String folder = playlist.folder;
				// Assets live under the playlist's folder: folder "audio" with uri "a.mp3" opens
				// "audio/a.mp3". A null or empty folder uses the uri as it is.
				String path = (folder == null || folder.length() == 0) ? item.uri : folder + "/" + item.uri;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				// The player does not need the descriptor once setDataSource has returned, so it
				// is closed here.
				descriptor.close();
			}
			else
			{
				// A file path or an http(s) URL.
				player.setDataSource(item.uri);
			}
			// prepareAsync returns at once, and onPrepared or onError follows later.
			player.prepareAsync();
		}
		catch (IOException e)
		{
			// An open or setDataSource failure goes through the same path as a player error and
			// counts toward MAX_ERRORS.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		}
	}

	/**
	 * At the end of a track: the track the repeat mode gives next; none after the last one with
	 * repeat OFF, which stops.
	 */
	private void advance()
	{
		if (playlist != null)
		{
			playlist.next(Playlist.AdvanceReason.AUTOMATIC);
		}
		// The playlist's index decides the next track, and with no playlist startTrack(-1) stops.
		startTrack((playlist != null) ? playlist.getCurrentIndex() : -1);
	}

	private void resume()
	{
		// Focus is asked for again, because the pause may have followed a loss of focus.
		getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		if (prepared)
		{
			player.start();
			setState(PlaybackState.Playing);
		}
		else
		{
			// onPrepared starts it.
			setState(PlaybackState.Preparing);
		}
	}

	private void pause()
	{
		// When already paused or stopped, nothing changes and nothing is broadcast.
		if (state == PlaybackState.Playing || state == PlaybackState.Preparing)
		{
			// A player that is still preparing is not paused. The Paused state is what keeps
			// onPrepared from starting it.
			if (prepared)
			{
				player.pause();
			}
			setState(PlaybackState.Paused);
		}
	}

	private void stop()
	{
		releasePlayer();
		currentItem = null;
		pausedForFocus = false;
		getAudioManager().abandonAudioFocus(this);
		setState(PlaybackState.Stopped);
		// stopSelf ends the service only once no screen is still bound to it.
		stopSelf();
	}

	/**
	 * Keeps the playlist's player state in step and tells the screens.
	 */
	private void setState(PlaybackState newState)
	{
		state = newState;
		if (playlist != null)
		{
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		// The state is sent as its enum name, for example "Paused".
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		broadcast(intent);
	}

	/**
	 * Takes a loaded or expanded copy of the playlist being played, pointing it at the playing track.
	 */
	private void adopt(Playlist loaded)
	{
		if (currentItem != null)
		{
			// Looks for the playing track by full match first, then by URI alone. If neither
			// matches, the copy keeps its own current index.
			int index = loaded.indexOf(currentItem);
			if (index == -1)
			{
				index = loaded.indexOfUri(currentItem.uri);
			}
			if (loaded.isValidIndex(index))
			{
				loaded.setCurrentIndex(index);
			}
		}
		// setPlaylist copies the current state into the adopted copy.
		setPlaylist(loaded);
	}

	private void releasePlayer()
	{
		if (player != null)
		{
			player.release();
			player = null;
		}
		// prepared is cleared even when there was no player, so position and duration answer -1
		// after a release.
		prepared = false;
	}

	private AudioManager getAudioManager()
	{
		return (AudioManager) getSystemService(AUDIO_SERVICE);
	}

	private void broadcast(Intent intent)
	{
		// Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
		// category to match. LocalBroadcastManager keeps these broadcasts inside this app.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
