/*
 * Holds tracks and a current index, and moves that index under the repeat mode. The three nested
 * classes are the ways a Playlist is made or kept. PlaylistBuilder copies four index-aligned
 * resource arrays into items. PlaylistExpander does the same but replaces each podcast entry with
 * its feed's episodes. PlaylistLoader writes a playlist to a private JSON file and reads it back,
 * and exposes volatile state so another thread can cancel it or poll it. setCurrentIndex, next,
 * previous and shuffle all leave the current index either valid or -1.
 */
package com.miritix.drtumi;

import android.content.Context;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current position (-1 = none), the repeat and shuffle modes that
 * move it, and the player state last seen on it. Screens build one from their resource arrays
 * ({@link PlaylistBuilder}); the playlist managers expand podcast feeds into it
 * ({@link PlaylistExpander}) and keep it in a JSON file ({@link PlaylistLoader}).
 */
public class Playlist
{
	/** What happens at the end of a track and at the ends of the list. */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** SHUFFLE: the order was shuffled with {@link #shuffle()}. */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** When a playlist with podcast entries is expanded. */
	public enum ExpandMode { AUTOMATIC }

	/** Why the position moves on: the user asked (MANUAL) or the track ended (AUTOMATIC). */
	public enum AdvanceReason { MANUAL, AUTOMATIC }

	/** Connect and read time-out of a podcast feed request. */
	private static final int FEED_TIMEOUT_MS = 15000;

	/**
	 * Compared by isSamePlaylist. A null id matches nothing, not even this playlist itself.
	 */
	public String id;
	public String title;
	/**
	 * Neither builder sets it; PlaylistLoader saves and restores it.
	 */
	public String folder;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/**
	 * Only a record. shuffle() neither reads nor sets it, and the loader saves and restores it.
	 */
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/**
	 * Not written by PlaylistLoader, so a loaded playlist starts as Stopped.
	 */
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
	/**
	 * Descriptive strings that the expander copies in and the loader round-trips. Nothing in
	 * Playlist reads them.
	 */
	public String description;
	public String author;
	public String type;
	public String imageUrl;
	public String category;
	public String language;
	public String settings;
	public String options;
	public String extras;
	public String artwork;
	public String copyright;

	/**
	 * Kept by reference and reordered in place by shuffle. No method here adds or removes items,
	 * so an index that is valid stays valid.
	 */
	private final List<AudioItem> items;
	private int currentIndex = -1;

	/**
	 * Keeps items by reference. Every caller in this file passes a list that nothing else holds.
	 */
	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = items;
	}

	/** Nothing to prepare: the comparisons that follow work on the playlists as they are. */
	public static void prepare()
	{
	}

	/**
	 * True when the track types array names a type that is expanded into more tracks (podcast).
	 * The files array is part of the callers' signature; the types alone decide.
	 */
	public static boolean isExpandable(Context context, int trackTypesArrayRes, int trackFilesArrayRes)
	{
		// Stops at the first podcast entry; an empty types array gives false.
		for (String name : context.getResources().getStringArray(trackTypesArrayRes))
		{
			if (AudioItem.TrackType.fromName(name) == AudioItem.TrackType.PODCAST)
			{
				return true;
			}
		}
		return false;
	}

	public int getCount()
	{
		return items.size();
	}

	/** The item at index, or null when the index is out of range. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem()
	{
		// With no current item (-1), getItem's range check turns this into null.
		return getItem(currentIndex);
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		// Null both for an index out of range and for an item whose uri is null.
		return item != null ? item.uri : null;
	}

	/** Index of the first item that is the same track as item, or -1. */
	public int indexOf(AudioItem item)
	{
		// The first match wins when the same track appears more than once.
		for (int i = 0; i < items.size(); i++)
		{
			if (items.get(i).isSameTrack(item))
			{
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri, or -1. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// A null uri never matches, not even an item whose own uri is null.
			if (uri != null && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	/** Makes index current; an index out of range means no current item (-1). */
	public void setCurrentIndex(int index)
	{
		// With 3 items, both 5 and -2 give -1, while 2 is kept.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index)
	{
		// True for -1 when nothing is current.
		return index == currentIndex;
	}

	/** True when other is the same playlist, possibly another copy of it: same id. */
	public boolean isSamePlaylist(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** True when other is this very object. */
	public boolean isIdenticalTo(Object other)
	{
		// Unlike isSamePlaylist, a copy with the same id is not identical.
		return this == other;
	}

	/** True when other holds the same tracks in the same order. */
	public boolean hasSameOrder(Playlist other)
	{
		// Sizes are checked first, so the loop's get on other cannot run past its end.
		if (other == null || other.items.size() != items.size())
		{
			return false;
		}
		for (int i = 0; i < items.size(); i++)
		{
			if (!items.get(i).isSameTrack(other.items.get(i)))
			{
				return false;
			}
		}
		return true;
	}

	/** Puts the items in random order; the current item stays current at its new index. */
	public void shuffle()
	{
		// Captured before shuffling because the item's index changes. With no current item this is
		// null, and indexOf then gives -1.
		AudioItem current = getCurrentItem();
		Collections.shuffle(items);
		currentIndex = items.indexOf(current);
	}

	/**
	 * Moves to the next item. A track that ends (AUTOMATIC) under ONE_TRACK stays current. After
	 * the last item ALL_TRACKS wraps to the first; otherwise no item is current (-1). With no
	 * current item the first becomes current.
	 */
	public void next(AdvanceReason reason)
	{
		// Only a track that ends keeps ONE_TRACK on the same item; a MANUAL next moves on as
		// usual.
		if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
		{
			return;
		}
		// Example with 3 items: from 2 this gives 3, which wraps to 0 under ALL_TRACKS and to -1
		// otherwise; from -1 it gives 0.
		int index = currentIndex + 1;
		if (index >= items.size())
		{
			// The isEmpty check keeps an empty list at -1 even under ALL_TRACKS.
			index = (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) ? 0 : -1;
		}
		currentIndex = index;
	}

	/**
	 * Moves to the previous item (a user's request, under every repeat mode). Before the first
	 * item ALL_TRACKS wraps to the last; otherwise the first stays (or becomes) current.
	 */
	public void previous()
	{
		int index = currentIndex - 1;
		if (index < 0)
		{
			// Example with 3 items at index 0: ALL_TRACKS gives 2 and the other modes give 0. An
			// empty list gives -1 in every mode, because size - 1 is -1.
			index = (repeatMode == RepeatMode.ALL_TRACKS) ? items.size() - 1 : Math.min(0, items.size() - 1);
		}
		currentIndex = index;
	}

	/**
	 * Builds a screen's playlist straight from its four resource arrays: id is the activity class
	 * name, title the storage key.
	 */
	public static class PlaylistBuilder
	{
		public String storageKey;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String activityClassName;

		/**
		 * fromResources appends to this list, so calling it twice adds both sets. build copies the
		 * list, so later additions never reach a playlist already built.
		 */
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public PlaylistBuilder(Context context)
		{
		}

		/** Adds one item per entry of the index-aligned files, titles, descriptions and types arrays. */
		public PlaylistBuilder fromResources(Context context, int filesArray, int titlesArray, int descriptionsArray, int typesArray)
		{
			String[] files = context.getResources().getStringArray(filesArray);
			String[] titles = context.getResources().getStringArray(titlesArray);
			String[] descriptions = context.getResources().getStringArray(descriptionsArray);
			String[] types = context.getResources().getStringArray(typesArray);
			// Only the files array sets the count, so the other three arrays must be at least as
			// long or the indexing throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(AudioItem.TrackType.fromName(types[i]), files[i], titles[i], descriptions[i]));
			}
			return this;
		}

		/** The playlist, in resource order; without items it is the empty shell a manager expands. */
		public Playlist build()
		{
			// Copies items so the builder can be reused. Of the modes, only repeat and shuffle are
			// carried over.
			Playlist playlist = new Playlist(activityClassName, storageKey, new ArrayList<AudioItem>(items));
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			return playlist;
		}
	}

	/**
	 * Builds a playlist from the resource arrays on a manager's worker thread, turning each podcast
	 * entry into the episodes of its RSS feed (read over HTTP). {@link #cancel()} may be called
	 * from any thread and stops the expansion between entries and episodes.
	 */
	public static class PlaylistExpander
	{
		/**
		 * Metadata that build copies onto the playlist. The expander itself never reads or fills
		 * these fields.
		 */
		public String description;
		public String author;
		public String type;
		public String imageUrl;
		public String category;
		public String language;
		public String settings;
		public String options;
		public String extras;
		public String artwork;
		public String copyright;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile because the worker writes started and finished while isRunning and isPending
		 * read them on other threads, and because cancel() may set cancelled from any thread.
		 */
		private volatile boolean started;
		private volatile boolean finished;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistExpander(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one item per entry of the index-aligned arrays; a podcast entry adds its feed's
		 * episodes (type url) instead. A feed that cannot be read fails the expansion.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Set before any work, so isPending turns false as soon as the expansion begins.
			started = true;
			try
			{
				// cancelled is checked before each entry, and entries already added are kept.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.TrackType trackType = AudioItem.TrackType.fromName(types[i]);
					if (trackType == AudioItem.TrackType.PODCAST)
					{
						// Episodes are added where the podcast entry stood, so the list order
						// follows the arrays.
						addEpisodes(files[i]);
					}
					else
					{
						items.add(new AudioItem(trackType, files[i], titles[i], descriptions[i]));
					}
				}
			}
			catch (IOException | XmlPullParserException e)
			{
				// The exception leaves the loop, so one failing feed also skips every later entry,
				// and build then returns null.
				e.printStackTrace();
				failed = true;
			}
			// Reached after a normal end, a cancel or a caught failure, so isRunning goes false in
			// each case.
			finished = true;
			return this;
		}

		private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException
		{
			// Each feed gets its own connection. The finally block disconnects it whether parsing
			// ends normally, by cancellation or by an exception.
			HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
			// 15 s for connecting and again for each read, so a stalled server raises an
			// IOException that fails the expansion instead of blocking the worker.
			connection.setConnectTimeout(FEED_TIMEOUT_MS);
			connection.setReadTimeout(FEED_TIMEOUT_MS);
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				// A null encoding lets the parser detect the charset from the XML itself.
				parser.setInput(connection.getInputStream(), null);
				AudioItem episode = null;
				// cancelled is checked again on every parse event, so a long feed can be abandoned
				// partway; completed episodes stay in items.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
				{
					// getName is null for text events, which is why each comparison puts the
					// literal first.
					String name = parser.getName();
					if (event == XmlPullParser.START_TAG && "item".equals(name))
					{
						// A new item start discards any unfinished episode. Tags before the first
						// item, such as the channel's own title and description, are ignored
						// because episode is still null.
						episode = new AudioItem(AudioItem.TrackType.URL, null, null, null);
					}
					else if (episode != null && event == XmlPullParser.START_TAG)
					{
						if ("title".equals(name))
						{
							// nextText reads up to the matching end tag, so the loop's next event
							// comes after it. A title with child elements throws
							// XmlPullParserException and fails the expansion.
							episode.title = parser.nextText();
						}
						else if ("description".equals(name))
						{
							episode.description = parser.nextText();
						}
						else if ("enclosure".equals(name))
						{
							// When there are several enclosures the last url wins; a missing url
							// attribute leaves uri null.
							episode.uri = parser.getAttributeValue(null, "url");
						}
					}
					else if (episode != null && event == XmlPullParser.END_TAG && "item".equals(name))
					{
						// An episode without an enclosure has nothing to play.
						if (episode.uri != null)
						{
							items.add(episode);
						}
						// Cleared so that tags between items are not taken for episode fields.
						episode = null;
					}
				}
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** The expanded playlist, or null when a feed could not be read. */
		public Playlist build()
		{
			// All or nothing: items gathered before the failure are dropped.
			if (failed)
			{
				return null;
			}
			// A cancelled expansion still builds, using the items gathered so far.
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			playlist.description = description;
			playlist.author = author;
			playlist.type = type;
			playlist.imageUrl = imageUrl;
			playlist.category = category;
			playlist.language = language;
			playlist.settings = settings;
			playlist.options = options;
			playlist.extras = extras;
			playlist.artwork = artwork;
			playlist.copyright = copyright;
			return playlist;
		}

		public void cancel()
		{
			// Takes effect at the worker's next entry or parse event.
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			// False both before addTracks starts and after it has ended.
			return started && !finished;
		}

		public boolean isPending()
		{
			return !started;
		}
	}

	/**
	 * Saves a playlist as JSON in the app's files directory, and loads it back with the time it
	 * was saved. Setting {@link #state} to CANCELLED from another thread stops a running load.
	 */
	public static class PlaylistLoader
	{
		public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so that a CANCELLED set on another thread is seen by load's loop. DONE and
		 * FAILED end a single run.
		 */
		public volatile LoaderState state = LoaderState.PENDING;

		/** When the playlist was saved, in ms since the epoch. */
		public long timestamp;

		/**
		 * The playlist to save, or the one produced by a successful load. A failed or cancelled
		 * load does not replace it.
		 */
		private Playlist playlist;

		/** A loader for {@link #load}. */
		public PlaylistLoader()
		{
		}

		/** A loader that saves playlist. */
		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Writes the playlist with the current time to fileName in the files directory. */
		public void save(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			boolean saved = false;
			try
			{
				// Taken before writing, so the file and this loader's timestamp hold the same save
				// time.
				timestamp = System.currentTimeMillis();
				// MODE_PRIVATE replaces any existing file of that name.
				OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
				try
				{
					// toJson reads playlist, so saving needs the constructor that takes a
					// playlist.
					out.write(toJson().toString().getBytes("UTF-8"));
				}
				finally
				{
					// Closed in finally, so a failed write still releases the file.
					out.close();
				}
				saved = true;
			}
			catch (JSONException e)
			{
				// JSON errors surface as IOException, the same as write errors.
				throw new IOException(e);
			}
			finally
			{
				// saved becomes true only after close succeeds, so any exception, JSON or I/O,
				// leaves the state FAILED.
				state = saved ? LoaderState.DONE : LoaderState.FAILED;
			}
		}

		/**
		 * Reads fileName from the files directory; {@link #createPlaylist} then gives the playlist
		 * and {@link #timestamp} its save time. Throws FileNotFoundException when there is no such
		 * file and IOException when its content is not a saved playlist.
		 */
		public void load(Context context, String fileName) throws IOException
		{
			state = LoaderState.RUNNING;
			try
			{
				// The whole file is read into a string first. A missing file throws
				// FileNotFoundException here, before any parsing.
				JSONObject json = new JSONObject(read(context.openFileInput(fileName)));
				JSONArray array = json.getJSONArray("items");
				List<AudioItem> items = new ArrayList<AudioItem>();
				for (int i = 0; i < array.length(); i++)
				{
					// Cancellation is polled once per item. Returning here leaves the state
					// CANCELLED and leaves playlist and timestamp untouched.
					if (state == LoaderState.CANCELLED)
					{
						return;
					}
					JSONObject o = array.getJSONObject(i);
					// type and uri are required, and getString throws JSONException when either is
					// absent. An unknown type name makes valueOf throw IllegalArgumentException.
					// Both end up as IOException.
					AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(o.getString("type")), o.getString("uri"),
							o.optString("title", null), o.optString("description", null));
					// Android's JSONObject.put drops a key whose value is null, so fields saved as
					// null are absent and optString's null fallback restores them.
					item.artist = o.optString("artist", null);
					item.album = o.optString("album", null);
					item.year = o.optString("year", null);
					items.add(item);
				}
				Playlist loaded = new Playlist(json.optString("id", null), json.optString("title", null), items);
				loaded.folder = json.optString("folder", null);
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				// Goes through setCurrentIndex, so an index outside the loaded items becomes -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.type = json.optString("type", null);
				loaded.imageUrl = json.optString("imageUrl", null);
				loaded.category = json.optString("category", null);
				loaded.language = json.optString("language", null);
				loaded.settings = json.optString("settings", null);
				loaded.options = json.optString("options", null);
				loaded.extras = json.optString("extras", null);
				loaded.artwork = json.optString("artwork", null);
				loaded.copyright = json.optString("copyright", null);
				// Only published if no cancel arrived after the loop, so a cancelled load never
				// exposes a playlist.
				if (state == LoaderState.RUNNING)
				{
					playlist = loaded;
					timestamp = json.getLong("timestamp");
					state = LoaderState.DONE;
				}
			}
			catch (JSONException | IllegalArgumentException e)
			{
				throw new IOException("Not a saved playlist: " + fileName, e);
			}
			finally
			{
				// Ended by an exception: failed, unless it was cancelled meanwhile.
				if (state == LoaderState.RUNNING)
				{
					state = LoaderState.FAILED;
				}
			}
		}

		/** The loaded playlist (null before a load has succeeded). */
		public Playlist createPlaylist(Context context)
		{
			return playlist;
		}

		public boolean isCancelled()
		{
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed()
		{
			return state == LoaderState.FAILED;
		}

		public boolean isRunning()
		{
			return state == LoaderState.RUNNING;
		}

		public boolean isPending()
		{
			return state == LoaderState.PENDING;
		}

		private JSONObject toJson() throws JSONException
		{
			JSONArray array = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				// An item whose uri is null is written without a uri key, and a later load of the
				// file then fails.
				array.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist).put("album", item.album)
						.put("year", item.year));
			}
			// Writes this loader's timestamp, which is why save sets it first. currentIndex is
			// read straight from the field.
			return new JSONObject().put("timestamp", timestamp).put("id", playlist.id).put("title", playlist.title)
					.put("folder", playlist.folder).put("repeatMode", playlist.repeatMode.name())
					.put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
					.put("items", array).put("description", playlist.description).put("author", playlist.author)
					.put("type", playlist.type).put("imageUrl", playlist.imageUrl).put("category", playlist.category)
					.put("language", playlist.language).put("settings", playlist.settings).put("options", playlist.options)
					.put("extras", playlist.extras).put("artwork", playlist.artwork).put("copyright", playlist.copyright);
		}

		private static String read(InputStream in) throws IOException
		{
			try
			{
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// Collects every byte before decoding, so a UTF-8 character split across two reads
				// is not broken.
				for (int n = in.read(buffer); n != -1; n = in.read(buffer))
				{
					bytes.write(buffer, 0, n);
				}
				return bytes.toString("UTF-8");
			}
			finally
			{
				// The stream is closed even when a read fails; the caller hands ownership of it
				// over.
				in.close();
			}
		}
	}
}
