/*
 * A mutable, serialisable record whose fields AudioCacheMap writes under its lock; instances are
 * stored inside the map when it is written to disk.
 */
package com.ixlevan.banjarmasinradios;

import java.io.Serializable;

// One entry of an AudioCacheMap, keyed there by the item's URI.
public class CacheItem implements Serializable
{
	public enum CacheState
	{
		/**
		 * Enum constants are serialised by name, so renaming one stops older cache files from
		 * being read, while reordering them does not.
		 */
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	// Set once the file is downloaded; AudioCacheService.setItemFlag sets it too.
	public boolean cached;
	// A bare name in the map's cache directory; AudioCacheMap.getFilePath turns it into a path.
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	String label = "";
	/**
	 * In the code shown it is set only through AudioCacheMap.setSize.
	 */
	int size;

	public static CacheItem empty()
	{
		return new CacheItem();
	}
}
