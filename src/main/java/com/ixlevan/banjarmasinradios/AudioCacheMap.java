/*
 * Keeps per-URI cache records (file name, download flag, state, size) in an insertion-ordered map
 * bounded by maxEntries. Every mutator creates the record on first touch through obtain, which
 * goes through add, so any write can evict the oldest idle entry and delete its file.
 * Serialisation keeps the entries and the limit but not the listeners, which are transient and
 * must be set again after loading. Readers of an absent key get a fresh empty CacheItem and never
 * see null.
 */
package com.ixlevan.banjarmasinradios;

import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

// The cache entries of one cache file, keyed by URI. AudioCacheService changes a map on the main
// thread while the loader, saver and updater read or write it on theirs, hence the locking.
public class AudioCacheMap implements Serializable
{
	public interface CacheDeleteListener
	{
		void onFileDeleted(String key, String path, boolean deleted);
	}

	// Stands for a cache file that could not be read.
	public static final AudioCacheMap INVALID_JOURNAL = new AudioCacheMap(0, null);

	public transient StatusListener statusListener;
	public transient CacheDeleteListener deleteListener;

	private final int maxEntries;
	// In insertion order, so the oldest entries come first.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxEntries, CacheDeleteListener deleteListener)
	{
		this.maxEntries = maxEntries;
		this.deleteListener = deleteListener;
	}

	public synchronized boolean contains(String key)
	{
		return items.containsKey(key);
	}

	public synchronized CacheItem getItem(String key)
	{
		CacheItem item = items.get(key);
		// The empty item is new on each call, so changes made to it are not stored in the map.
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean isDownloaded(String key)
	{
		return getItem(key).cached;
	}

	public synchronized void setDownloaded(String key, boolean downloaded)
	{
		obtain(key).cached = downloaded;
	}

	public synchronized CacheItem.CacheState getState(String key)
	{
		return getItem(key).state;
	}

	public synchronized void setState(String key, CacheItem.CacheState state)
	{
		obtain(key).state = state;
		// The listener runs while this map's lock is held, so it should not wait on a thread that
		// needs the map.
		if (statusListener != null)
		{
			statusListener.onStatusChanged(key, state);
		}
	}

	public synchronized void setSize(String key, int size)
	{
		obtain(key).size = size;
	}

	public synchronized void setSizeAndState(String key, int size, CacheItem.CacheState state)
	{
		// Both calls re-enter the lock this method already holds, which Java monitors allow.
		setSize(key, size);
		setState(key, state);
	}

	public synchronized String getLabel(String key)
	{
		return getItem(key).label;
	}

	public String getCacheDirectory()
	{
		return Environment.getExternalStorageDirectory() + "/Android/data/com.ixlevan.banjarmasinradios/files/audio_cache";
	}

	// A hash of the URI and the time, with the URI's extension: a name no earlier download used.
	public String generateFileName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();
		int dot = (name != null) ? name.lastIndexOf('.') : -1;
		String extension = (dot >= 0) ? name.substring(dot) : "";
		// hashCode may be negative, and toHexString then gives its unsigned form; for example, -1
		// becomes ffffffff.
		return Integer.toHexString(uri.hashCode()) + "_" + System.currentTimeMillis() + extension;
	}

	public synchronized void setFileName(String key, String name)
	{
		obtain(key).fileName = name;
	}

	// Takes a key (the service) or a bare file name (the screens pass CacheItem.fileName).
	public synchronized String getFilePath(String keyOrName)
	{
		if (keyOrName == null || keyOrName.length() == 0)
		{
			return "";
		}
		CacheItem item = items.get(keyOrName);
		// A string that is not a key is taken as the file name itself.
		String name = (item != null) ? item.fileName : keyOrName;
		// An entry whose fileName is empty has no path and yields the empty string.
		return (name.length() > 0) ? new File(getCacheDirectory(), name).getPath() : "";
	}

	// Takes the entries of other that this map lacks; of an entry in both, the downloaded one's
	// file is kept.
	public synchronized void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			CacheItem item = items.get(entry.getKey());
			CacheItem otherItem = entry.getValue();
			if (item == null)
			{
				// The other map's item object is shared rather than copied, and adding it may
				// evict one of this map's entries.
				add(entry.getKey(), otherItem);
			}
			else if (otherItem.cached && !item.cached)
			{
				// Only the flag and the file name move over; state and size stay as this map had
				// them.
				item.cached = true;
				item.fileName = otherItem.fileName;
			}
		}
	}

	private CacheItem obtain(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			add(key, item);
		}
		return item;
	}

	// Past maxEntries the oldest entry not being downloaded goes, and its file with it.
	private void add(String key, CacheItem item)
	{
		items.put(key, item);
		// With maxEntries 3, putting a fourth key brings the size to 4, so one entry is dropped.
		if (items.size() > maxEntries)
		{
			Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
			while (iterator.hasNext())
			{
				Map.Entry<String, CacheItem> oldest = iterator.next();
				CacheItem.CacheState state = oldest.getValue().state;
				// Queued and downloading entries are skipped; if every entry is busy, nothing is
				// removed and the map stays over its limit.
				if (state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING)
				{
					// The path is read before removal because getFilePath looks the key up in
					// items.
					String path = getFilePath(oldest.getKey());
					// Removing through the iterator avoids a ConcurrentModificationException from
					// the loop.
					iterator.remove();
					File file = new File(path);
					if (path.length() > 0 && file.exists())
					{
						boolean deleted = file.delete();
						if (deleteListener != null)
						{
							deleteListener.onFileDeleted(oldest.getKey(), path, deleted);
						}
					}
					// At most one entry goes per add, matching the at most one entry each add
					// inserts.
					return;
				}
			}
		}
	}
}
