package com.ixlevan.banjarmasinradios;

// Told by an AudioCacheMap about each state it sets on an entry.
public interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState state);
}
