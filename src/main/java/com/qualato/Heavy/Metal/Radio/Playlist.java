/*
 * Keeps an ordered list of AudioItems and a current index, which advance and previous move
 * according to the repeat and shuffle modes. Screens and AudioService pass these instances between
 * them and match them by id. PlaylistBuilder turns a station's resource arrays into a list,
 * fetching and parsing any linked .pls or .m3u files on the way. PlaylistLoader writes a list as
 * JSON in the files folder and reads it back together with its save time. Both helpers record
 * progress in a LoadState that another thread may set to CANCELLED, and they check for that
 * between steps.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current index, repeat and shuffle modes. Its id is the class
 * name of the screen that owns it, which is how two instances are known to describe the same list.
 */
public class Playlist
{
	public enum RepeatMode
	{
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ShuffleMode
	{
		SEQUENTIAL, SHUFFLE
	}

	/** AUTOMATIC: a PlaylistBuilder fetches each playlist link and adds the streams it lists. */
	public enum ExpandMode
	{
		AUTOMATIC
	}

	/** Why the playlist moves on: the user asked, or the track came to its end. */
	public enum AdvanceReason
	{
		MANUAL, END_OF_TRACK
	}

	public String id;
	public String name;
	/** The assets folder that asset tracks are found under, or null for the assets root. */
	public String folder;
	public String description;
	public String author;
	public String category;
	public String imageUrl;
	public String website;
	public String source;
	public String language;
	public String version;
	public String type;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	/** The state of the player that holds this playlist, set by AudioService. */
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	/**
	 * This is the list handed to the constructor, not a copy; build and fromJson each pass in a
	 * list of their own.
	 */
	private final List<AudioItem> items;
	private int currentIndex;
	private final Random random = new Random();

	Playlist(List<AudioItem> items)
	{
		this.items = items;
		// An empty list starts at -1, so getCurrentItem returns null; a non-empty one starts on
		// its first track.
		currentIndex = items.isEmpty() ? -1 : 0;
	}

	/** Called by the screens before they compare playlists; there is nothing to prepare. */
	public static void prepare()
	{
	}

	/**
	 * Whether the station's arrays hold a playlist link with an address, which a PlaylistManager
	 * expands.
	 */
	public static boolean isExpandable(Context context, int typesId, int filesId)
	{
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesId);
		String[] files = res.getStringArray(filesId);
		// Pairs are read only up to the shorter array, so a type that has no matching file is
		// ignored.
		for (int i = 0; i < types.length && i < files.length; i++)
		{
			if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PLAYLIST && files[i].length() > 0)
				return true;
		}
		return false;
	}

	/** Describes the same list as other: both belong to the same screen. */
	public boolean isSameAs(Playlist other)
	{
		// A null id matches nothing, not even another null id, so two playlists without ids are
		// never the same.
		return other != null && id != null && id.equals(other.id);
	}

	public int size()
	{
		return items.size();
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	/** The track at index, or null for an index outside the list. */
	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index)
	{
		// Unlike getItem this checks nothing; an index outside the list makes List.get throw.
		return items.get(index).uri;
	}

	/** The index of the first track that is the same as item, or -1. */
	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (AudioItem.areSame(items.get(i), item))
				return i;
		}
		return -1;
	}

	/** The index of the first track at this address, or -1. */
	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// An exact string match; the address is not normalised in any way.
			if (items.get(i).uri.equals(uri))
				return i;
		}
		return -1;
	}

	/** -1 for an empty list. */
	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		// No range check is made: any value, -1 included, is stored as given, and getCurrentItem
		// then returns null for an invalid index.
		currentIndex = index;
	}

	public boolean isCurrentIndex(int index)
	{
		return index == currentIndex;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	/**
	 * Moves on and returns the new current index. Shuffle picks any other track. At the end of the
	 * list a manual move wraps to the first track, and so does the end of a track with repeat
	 * ALL_TRACKS; with repeat OFF it returns -1 and the index stays. Repeat ONE_TRACK keeps the
	 * track at its end.
	 */
	public int advance(AdvanceReason reason)
	{
		int size = items.size();
		if (size == 0)
			return -1;
		// ONE_TRACK holds only when a track ends; a manual move still goes to another track.
		if (reason == AdvanceReason.END_OF_TRACK && repeatMode == RepeatMode.ONE_TRACK)
			return currentIndex;

		int index = currentIndex + 1;
		// Shuffle needs at least two tracks; a one-track list takes the sequential branch and
		// either wraps to itself or stops.
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1)
		{
			// Draws from size - 1 slots and steps over the current index. With 5 tracks and the
			// current one at 2, a draw of 0 to 3 maps to 0, 1, 3 or 4, so 2 is never chosen. With
			// no current track, all 5 slots are open.
			index = random.nextInt(currentIndex < 0 ? size : size - 1);
			if (currentIndex >= 0 && index >= currentIndex)
				index++;
		}
		else if (index >= size)
		{
			// Example: with 3 tracks at index 2, the end of a track with repeat OFF returns -1 and
			// the index stays 2; with ALL_TRACKS, or on a manual press, it becomes 0. Shuffle
			// never reaches this branch, so a shuffled list never stops at its end.
			if (reason == AdvanceReason.END_OF_TRACK && repeatMode != RepeatMode.ALL_TRACKS)
				return -1;
			index = 0;
		}
		currentIndex = index;
		return index;
	}

	/** Moves back one track, from the first to the last, and returns the new current index. */
	public int previous()
	{
		if (items.isEmpty())
			return -1;
		// From -1, as from 0, this goes to the last track; shuffle and repeat are not consulted.
		currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
		return currentIndex;
	}

	/**
	 * Saves a playlist to, and loads it from, a file in the app's files folder. The file records when
	 * it was saved (timestamp), so a PlaylistManager can refuse one that is too old. A load cancelled
	 * through state stops before parsing.
	 */
	public static class PlaylistLoader
	{
		public enum LoadState
		{
			PENDING, RUNNING, FINISHED, FAILED, CANCELLED
		}

		/**
		 * volatile because another thread may set CANCELLED while load runs; no method of this
		 * class sets CANCELLED itself.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/** When the loaded or saved file was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		public PlaylistLoader()
		{
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file. Throws FileNotFoundException when there is none and IOException
		 * when it cannot be read; a file that is not a playlist leaves the loader FAILED.
		 */
		public void load(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			StringBuilder text = new StringBuilder();
			// try-with-resources closes the stream before parsing starts, and also when reading
			// stops early because of a cancel.
			try (InputStream in = context.openFileInput(filename))
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				// Cancellation is checked after each line is read, so a long file stops between
				// lines, and the partial text is then thrown away below.
				for (String line; (line = reader.readLine()) != null && !isCancelled(); )
					text.append(line).append('\n');
			}
			catch (IOException e)
			{
				// FAILED is set before the exception is rethrown, so a caller that catches it can
				// also see hasFailed.
				state = LoadState.FAILED;
				throw e;
			}
			if (isCancelled())
				return;

			try
			{
				JSONObject json = new JSONObject(text.toString());
				// getLong throws when the timestamp is missing or not a number, so such a file
				// ends FAILED even when its items are fine.
				timestamp = json.getLong("timestamp");
				playlist = fromJson(json);
				// A cancel that arrives during parsing keeps CANCELLED, although timestamp and
				// playlist have already been replaced.
				if (!isCancelled())
					state = LoadState.FINISHED;
			}
			catch (JSONException e)
			{
				state = LoadState.FAILED;
			}
		}

		/** The loaded playlist, or the one this loader was made to save. */
		public Playlist getPlaylist(Context context)
		{
			// The context is not used. A loader made without a playlist returns null here until a
			// load has parsed one.
			return playlist;
		}

		/** Writes the playlist with the time of saving as its timestamp. */
		public void save(Context context, String filename) throws IOException
		{
			state = LoadState.RUNNING;
			// The timestamp is set before writing, so it keeps this time even when the write then
			// fails.
			timestamp = System.currentTimeMillis();
			try (Writer out = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8"))
			{
				// The timestamp goes into the same top-level object as the playlist fields, where
				// load reads it back.
				out.write(toJson(playlist).put("timestamp", timestamp).toString());
				state = LoadState.FINISHED;
			}
			catch (IOException | JSONException e)
			{
				state = LoadState.FAILED;
				// JSON errors are wrapped, so callers only have to handle IOException.
				throw e instanceof IOException ? (IOException)e : new IOException(e);
			}
		}

		public boolean isPending()
		{
			return state == LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == LoadState.RUNNING;
		}

		public boolean isFinished()
		{
			return state == LoadState.FINISHED;
		}

		public boolean hasFailed()
		{
			return state == LoadState.FAILED;
		}

		public boolean isCancelled()
		{
			return state == LoadState.CANCELLED;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException
		{
			JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items)
			{
				// Each item keeps its title, uri, description, artist, album, year, art address
				// and the name of its type. JSONObject.put drops a key whose value is null, so
				// those keys are absent, and fromJson's optString defaults turn them back into
				// null.
				items.put(new JSONObject().put("title", item.title).put("uri", item.uri)
					.put("description", item.description).put("artist", item.artist)
					.put("album", item.album).put("year", item.year).put("artUrl", item.artUrl)
					.put("type", item.type.name()));
			}
			// Only descriptive fields and items are written. Repeat mode, shuffle mode, current
			// index and playback state are not, so a loaded list starts with the defaults and with
			// index 0, or -1 when empty.
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
				.put("folder", playlist.folder).put("description", playlist.description)
				.put("author", playlist.author).put("category", playlist.category)
				.put("imageUrl", playlist.imageUrl).put("website", playlist.website)
				.put("source", playlist.source).put("language", playlist.language)
				.put("version", playlist.version).put("type", playlist.type).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException
		{
			List<AudioItem> items = new ArrayList<>();
			JSONArray array = json.getJSONArray("items");
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject o = array.getJSONObject(i);
				// uri and type are required: a missing one throws JSONException, and a type name
				// that is not an AudioItem.Type constant makes valueOf throw
				// IllegalArgumentException.
				AudioItem item = new AudioItem(o.optString("title", null), o.getString("uri"),
					o.optString("description", null), AudioItem.Type.valueOf(o.getString("type")));
				item.artist = o.optString("artist", null);
				item.album = o.optString("album", null);
				item.year = o.optString("year", null);
				item.artUrl = o.optString("artUrl", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(items);
			playlist.id = json.optString("id", null);
			playlist.name = json.optString("name", null);
			playlist.folder = json.optString("folder", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.category = json.optString("category", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.website = json.optString("website", null);
			playlist.source = json.optString("source", null);
			playlist.language = json.optString("language", null);
			playlist.version = json.optString("version", null);
			playlist.type = json.optString("type", null);
			return playlist;
		}
	}

	/**
	 * Builds a playlist from a station's four arrays (files, titles, descriptions, types). With
	 * expandMode AUTOMATIC each playlist link is fetched over HTTP and replaced by the streams its
	 * .pls or .m3u lists; a link that cannot be read or lists no stream fails the build. cancel()
	 * may be called from another thread and stops a fetch in progress.
	 */
	public static class PlaylistBuilder
	{
		public String id;
		public String name;
		public String folder;
		public String description;
		public String author;
		public String category;
		public String imageUrl;
		public String website;
		public String source;
		public String language;
		public String version;
		public String type;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		/** The current index of the built playlist when it is a valid one. */
		public int currentIndex;

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * volatile so that a cancel from another thread is seen by the loop in addTracks and by
		 * the check at the end of expandLink.
		 */
		private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
		/**
		 * The connection being read at the moment, kept so that cancel can disconnect it and end a
		 * blocked read.
		 */
		private volatile HttpURLConnection connection;

		/** For a screen, which sets the fields it needs. */
		public PlaylistBuilder(Context context)
		{
		}

		/** For a playlist rebuilt under an existing playlist's id and folder. */
		public PlaylistBuilder(String id, String folder)
		{
			this.id = id;
			this.folder = folder;
		}

		public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId)
		{
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesId), res.getStringArray(titlesId),
				res.getStringArray(descriptionsId), res.getStringArray(typesId));
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// Only the first call moves PENDING to RUNNING. Later calls append to the same item
			// list, and after FAILED or CANCELLED they add nothing, because the loop requires
			// RUNNING.
			if (state == PlaylistLoader.LoadState.PENDING)
				state = PlaylistLoader.LoadState.RUNNING;
			// The arrays are read in parallel and must be at least as long as files; the loop ends
			// at the first failed or cancelled link.
			for (int i = 0; i < files.length && isRunning(); i++)
			{
				AudioItem.Type type = AudioItem.Type.parse(types[i]);
				// expandMode is read here, while tracks are added; its only value, AUTOMATIC, is
				// also the default.
				if (type == AudioItem.Type.PLAYLIST && expandMode == ExpandMode.AUTOMATIC)
					expandLink(files[i], titles[i], descriptions[i]);
				else
					items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
			}
			return this;
		}

		/** Adds the streams of the playlist at link, each with the link's title and description. */
		private void expandLink(String link, String title, String description)
		{
			int before = items.size();
			try
			{
				// Each link gets its own connection, with 15-second connect and read timeouts.
				HttpURLConnection c = (HttpURLConnection)new URL(link).openConnection();
				connection = c;
				c.setConnectTimeout(15000);
				c.setReadTimeout(15000);
				try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8")))
				{
					for (String line; (line = in.readLine()) != null; )
					{
						line = line.trim();
						String uri = null;
						// A .pls entry such as "File1=X" yields X, trimmed. Any other line is
						// taken as a whole when it is not a "#" comment, contains "://" and is not
						// some other key=value line, so "#EXTINF" and "Title1=x" are skipped.
						if (line.matches("(?i)file\\d+=.*"))
							uri = line.substring(line.indexOf('=') + 1).trim();
						else if (!line.startsWith("#") && line.contains("://") && !line.matches("\\w+=.*"))
							uri = line;
						if (uri != null)
							items.add(new AudioItem(title, uri, description, AudioItem.Type.STREAM));
					}
				}
				finally
				{
					c.disconnect();
				}
			}
			catch (IOException e)
			{
				// A read error is only logged. It fails the build below only when no stream had
				// been added before the error.
				e.printStackTrace();
			}
			// Success is judged by count: a link that gave at least one address passes even if
			// reading failed later. A cancelled build is not changed to FAILED.
			if (items.size() == before && isRunning())
				state = PlaylistLoader.LoadState.FAILED;
		}

		/** The playlist, or null when a link failed or the build was cancelled. */
		public Playlist build()
		{
			// FAILED and CANCELLED both give null; a builder that has already finished can be
			// built again.
			if (state == PlaylistLoader.LoadState.FAILED || isCancelled())
				return null;
			state = PlaylistLoader.LoadState.FINISHED;
			// The items are copied, so the built list is independent of the builder's own list.
			Playlist playlist = new Playlist(new ArrayList<>(items));
			playlist.id = id;
			playlist.name = name;
			playlist.folder = folder;
			playlist.description = description;
			playlist.author = author;
			playlist.category = category;
			playlist.imageUrl = imageUrl;
			playlist.website = website;
			playlist.source = source;
			playlist.language = language;
			playlist.version = version;
			playlist.type = type;
			playlist.repeatMode = repeatMode;
			playlist.shuffleMode = shuffleMode;
			// An out-of-range currentIndex, such as the default 0 for an empty list, is ignored,
			// and the constructor's 0 or -1 stays.
			if (playlist.isValidIndex(currentIndex))
				playlist.currentIndex = currentIndex;
			return playlist;
		}

		public void cancel()
		{
			// The state is set before the disconnect, so when expandLink reaches its check after
			// the read is cut off, it sees CANCELLED and does not mark the build FAILED.
			state = PlaylistLoader.LoadState.CANCELLED;
			HttpURLConnection c = connection;
			if (c != null)
				c.disconnect();
		}

		public boolean isPending()
		{
			return state == PlaylistLoader.LoadState.PENDING;
		}

		public boolean isRunning()
		{
			return state == PlaylistLoader.LoadState.RUNNING;
		}

		public boolean isCancelled()
		{
			return state == PlaylistLoader.LoadState.CANCELLED;
		}
	}
}
