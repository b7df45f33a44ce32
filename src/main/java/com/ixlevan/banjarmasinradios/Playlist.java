/*
 * Holds an ordered list of AudioItems, a current position and the modes that steer playback.
 * Builder makes a playlist straight from a screen's resource arrays. PlaylistBuilder does the same
 * on a worker thread, but fetches each pls or m3u entry and replaces it with the streams inside.
 * PlaylistLoader writes a playlist to a private JSON file and reads it back. Both worker helpers
 * keep volatile progress flags that another thread can poll.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class Playlist extends PlaylistMetadata
{
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum LoadMode { AUTOMATIC }

	public enum AdvanceReason { MANUAL }

	/** The owning activity's class name. */
	public String id;
	public String title;
	/** Asset sub-folder; null or "" means none. */
	public String folder;
	public LoadMode loadMode;
	public ShuffleMode shuffleMode;
	public RepeatMode repeatMode;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	/**
	 * Private, but PlaylistLoader.save reads it directly as a nested class. The builders pass in a
	 * fresh copy, so later changes to their own lists do not reach it.
	 */
	private final List<AudioItem> items;
	/**
	 * -1 means there is no current entry. getItem turns any out-of-range index, -1 included, into
	 * null, so getCurrentItem never throws.
	 */
	private int currentIndex;

	Playlist(String id, String title, List<AudioItem> items)
	{
		this.id = id;
		this.title = title;
		this.items = items;
		this.currentIndex = items.isEmpty() ? -1 : 0;
	}

	public int size()
	{
		return items.size();
	}

	public AudioItem getItem(int index)
	{
		return isValidIndex(index) ? items.get(index) : null;
	}

	public int getCurrentIndex()
	{
		return currentIndex;
	}

	public void setCurrentIndex(int index)
	{
		currentIndex = index;
	}

	public AudioItem getCurrentItem()
	{
		return getItem(currentIndex);
	}

	public boolean isValidIndex(int index)
	{
		return index >= 0 && index < items.size();
	}

	public boolean isCurrentIndex(int index)
	{
		return isValidIndex(index) && index == currentIndex;
	}

	public String getItemUri(int index)
	{
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(AudioItem item)
	{
		for (int i = 0; i < items.size(); i++)
		{
			// Delegates to AudioItem.matches and returns the first hit, so duplicate entries
			// resolve to the lowest index.
			if (items.get(i).matches(item))
			{
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri)
	{
		for (int i = 0; i < items.size(); i++)
		{
			if (uri != null && uri.equals(items.get(i).uri))
			{
				return i;
			}
		}
		return -1;
	}

	public void previous()
	{
		// Stops at the first entry and never wraps to the end, whatever the repeat mode.
		if (currentIndex > 0)
		{
			currentIndex--;
		}
	}

	/**
	 * Moves one step forward. At the last entry it wraps to 0 only under ALL_TRACKS and otherwise
	 * stays put: with 3 items at index 2, ALL_TRACKS gives 0, while OFF and ONE_TRACK keep 2. An
	 * empty playlist stays at -1.
	 */
	public void advance(AdvanceReason reason)
	{
		if (currentIndex + 1 < items.size())
		{
			currentIndex++;
		}
		else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty())
		{
			currentIndex = 0;
		}
	}

	/** Same logical playlist: the same id. */
	public boolean isSame(Playlist other)
	{
		return other != null && id != null && id.equals(other.id);
	}

	/** The same playlist object. */
	public boolean matches(Object other)
	{
		return this == other;
	}

	/** True when any entry is a pls or m3u file, which the playlist manager expands. */
	public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes)
	{
		// Each type string is upper-cased into a TrackType, so "pls" and "PLS" both count. A name
		// that is no TrackType constant makes valueOf throw IllegalArgumentException.
		for (String type : context.getResources().getStringArray(typesArrayRes))
		{
			if (isPlaylistFile(trackType(type)))
			{
				return true;
			}
		}
		return false;
	}

	public static void ensureInitialized()
	{
	}

	private static AudioItem.TrackType trackType(String type)
	{
		// Locale.US keeps the upper-casing independent of the device language, so "stream" becomes
		// STREAM even under a Turkish locale.
		return AudioItem.TrackType.valueOf(type.toUpperCase(Locale.US));
	}

	private static boolean isPlaylistFile(AudioItem.TrackType type)
	{
		return type == AudioItem.TrackType.PLS || type == AudioItem.TrackType.M3U;
	}

	/** Builds a playlist at once from a screen's four resource arrays. */
	public static class Builder
	{
		public String name;
		public LoadMode loadMode;
		public ShuffleMode shuffleMode;
		public RepeatMode repeatMode;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();

		public Builder(Context context)
		{
		}

		public Builder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
		{
			String[] files = context.getResources().getStringArray(filesRes);
			String[] titles = context.getResources().getStringArray(titlesRes);
			String[] descriptions = context.getResources().getStringArray(descriptionsRes);
			String[] types = context.getResources().getStringArray(typesRes);
			// The four arrays are read in step by index up to files.length, so the titles,
			// descriptions and types arrays must be at least as long as the files array.
			for (int i = 0; i < files.length; i++)
			{
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType(types[i])));
			}
			return this;
		}

		public Playlist build()
		{
			// The id is the owner class name, and copying the items means a later fromResources
			// call on this builder does not change a playlist already built.
			Playlist playlist = new Playlist(ownerClassName, name, new ArrayList<AudioItem>(items));
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}

	/**
	 * Expands a playlist on the manager's worker thread: each pls or m3u entry is fetched over HTTP
	 * and replaced by the streams it lists; other entries are kept as they are.
	 */
	public static class PlaylistBuilder extends PlaylistMetadata
	{
		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * started, running and cancelled are volatile so a thread polling isPending, isRunning or
		 * isCancelled sees the worker's writes without locking.
		 */
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean cancelled;
		private boolean failed;

		public PlaylistBuilder(String id, String title)
		{
			this.id = id;
			this.title = title;
		}

		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
		{
			// started never resets, so isPending stays false after the first call even once
			// running drops back to false.
			started = true;
			running = true;
			try
			{
				// cancel is checked only between entries, so a fetch already in progress runs to
				// its end first. A fetched entry's own title and description become the fallback
				// for streams that carry none.
				for (int i = 0; i < files.length && !cancelled; i++)
				{
					AudioItem.TrackType type = trackType(types[i]);
					if (isPlaylistFile(type))
					{
						addStreams(fetch(files[i]), type, titles[i], descriptions[i]);
					}
					else
					{
						items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
					}
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				failed = true;
			}
			finally
			{
				running = false;
			}
			return this;
		}

		/** Null when cancelled or when a playlist file could not be fetched. */
		public Playlist build()
		{
			if (cancelled || failed)
			{
				return null;
			}
			// The metadata fields set on this builder reach the playlist through copyMetadataTo,
			// since PlaylistBuilder is itself a PlaylistMetadata.
			Playlist playlist = new Playlist(id, title, new ArrayList<AudioItem>(items));
			copyMetadataTo(playlist);
			return playlist;
		}

		public void cancel()
		{
			cancelled = true;
		}

		public boolean isCancelled()
		{
			return cancelled;
		}

		public boolean isRunning()
		{
			return running;
		}

		/** Created, but addTracks has not started yet. */
		public boolean isPending()
		{
			return !started;
		}

		private static List<String> fetch(String url) throws IOException
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				List<String> lines = new ArrayList<String>();
				// Decoded as UTF-8 whatever charset the server declares. Each line is trimmed, so
				// the later prefix checks ignore leading spaces.
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
				for (String line = reader.readLine(); line != null; line = reader.readLine())
				{
					lines.add(line.trim());
				}
				return lines;
			}
			finally
			{
				connection.disconnect();
			}
		}

		/** pls: FileN= and TitleN= lines; m3u: the non-comment lines, titled by #EXTINF. */
		private void addStreams(List<String> lines, AudioItem.TrackType type, String entryTitle, String entryDescription)
		{
			if (type == AudioItem.TrackType.PLS)
			{
				// The TreeMaps are keyed by the number after file or title, so streams are added
				// in numeric order, File2 before File10, whatever the line order.
				Map<Integer, String> files = new TreeMap<Integer, String>();
				Map<Integer, String> titles = new TreeMap<Integer, String>();
				for (String line : lines)
				{
					int eq = line.indexOf('=');
					// Keys are lower-cased, so File1 and file1 both match. A line without '=' gets
					// an empty key and is skipped.
					String key = eq < 0 ? "" : line.substring(0, eq).toLowerCase(Locale.US);
					if (key.matches("file\\d+"))
					{
						files.put(Integer.valueOf(key.substring(4)), line.substring(eq + 1));
					}
					else if (key.matches("title\\d+"))
					{
						titles.put(Integer.valueOf(key.substring(5)), line.substring(eq + 1));
					}
				}
				for (Map.Entry<Integer, String> file : files.entrySet())
				{
					// Titles pair up by number, so Title2 labels File2. A file with no matching
					// title falls back to the entry's title.
					addStream(file.getValue(), titles.get(file.getKey()), entryTitle, entryDescription);
				}
			}
			else
			{
				String extinfTitle = null;
				for (String line : lines)
				{
					if (line.startsWith("#EXTINF:"))
					{
						int comma = line.indexOf(',');
						// The text after the first comma is the title, so "#EXTINF:-1,Morning
						// Show" gives "Morning Show". With no comma there is none.
						extinfTitle = comma < 0 ? null : line.substring(comma + 1);
					}
					else if (!line.isEmpty() && !line.startsWith("#"))
					{
						addStream(line, extinfTitle, entryTitle, entryDescription);
						// Cleared after use, so an #EXTINF title applies only to the next URI
						// line.
						extinfTitle = null;
					}
				}
			}
		}

		private void addStream(String uri, String fileTitle, String entryTitle, String entryDescription)
		{
			boolean titled = fileTitle != null && !fileTitle.isEmpty();
			items.add(new AudioItem(uri, titled ? fileTitle : entryTitle, entryDescription, AudioItem.TrackType.STREAM));
		}
	}

	/** Saves a playlist as JSON in the app's private files and loads it back. */
	public static class PlaylistLoader
	{
		public enum CancelMode { CANCELLED }

		/** Null means not cancelled. */
		public volatile CancelMode cancelMode;
		/** Save time of the file, in ms. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject json;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		public PlaylistLoader()
		{
			this(null);
		}

		public PlaylistLoader(Playlist playlist)
		{
			this.playlist = playlist;
		}

		/** Reads the file and its save time; a missing file throws FileNotFoundException. */
		public void load(Context context, String filename) throws IOException
		{
			started = true;
			running = true;
			try
			{
				InputStream in = context.openFileInput(filename);
				try
				{
					json = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
					// getLong throws JSONException when "timestamp" is missing, which marks the
					// load failed instead of propagating.
					timestamp = json.getLong("timestamp");
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					failed = true;
				}
				finally
				{
					// Closed in finally, so a parse failure does not leave the file open.
					in.close();
				}
			}
			finally
			{
				running = false;
			}
		}

		/** The playlist of the file that load read. */
		public Playlist readPlaylist(Context context)
		{
			JSONArray array = json.optJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; array != null && i < array.length(); i++)
			{
				JSONObject o = array.optJSONObject(i);
				String type = string(o, "type");
				AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
						type == null ? null : AudioItem.TrackType.valueOf(type));
				item.artist = string(o, "artist");
				item.album = string(o, "album");
				item.year = string(o, "year");
				items.add(item);
			}
			// The current position is not saved, so the rebuilt playlist starts at 0, or at -1
			// when empty.
			Playlist result = new Playlist(string(json, "id"), string(json, "title"), items);
			result.folder = string(json, "folder");
			return result;
		}

		/** Writes the playlist given to the constructor, stamped with the current time. */
		public void save(Context context, String filename) throws IOException
		{
			started = true;
			running = true;
			try
			{
				timestamp = System.currentTimeMillis();
				JSONArray array = new JSONArray();
				for (AudioItem item : playlist.items)
				{
					// Every field is written, with null values as JSONObject.NULL through value(),
					// so string() reads them back as null rather than as text.
					array.put(new JSONObject()
							.put("uri", value(item.uri))
							.put("title", value(item.title))
							.put("description", value(item.description))
							.put("type", item.type == null ? JSONObject.NULL : item.type.name())
							.put("artist", value(item.artist))
							.put("album", value(item.album))
							.put("year", value(item.year)));
				}
				JSONObject out = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", value(playlist.id))
						.put("title", value(playlist.title))
						.put("folder", value(playlist.folder))
						.put("items", array);
				OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
				try
				{
					stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
				}
				finally
				{
					stream.close();
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			finally
			{
				running = false;
			}
		}

		public boolean isCancelled()
		{
			return cancelMode != null;
		}

		/** The file was read but is not a playlist, so no playlist is built. */
		public boolean hasFailed()
		{
			return failed;
		}

		public boolean isRunning()
		{
			return running;
		}

		/** Created, but no load or save has started yet. */
		public boolean isPending()
		{
			return !started;
		}

		private static byte[] readAll(InputStream in) throws IOException
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer))
			{
				bytes.write(buffer, 0, n);
			}
			return bytes.toByteArray();
		}

		private static Object value(String s)
		{
			// JSONObject drops a key put with a Java null, so JSONObject.NULL keeps the key
			// present.
			return s == null ? JSONObject.NULL : s;
		}

		private static String string(JSONObject o, String key)
		{
			// isNull covers both a missing key and JSON null, so both read back as Java null
			// instead of the "" or "null" that optString would give.
			return o.isNull(key) ? null : o.optString(key);
		}
	}
}
