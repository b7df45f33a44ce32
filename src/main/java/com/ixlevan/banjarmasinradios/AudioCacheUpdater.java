/*
 * Records a finished download on a worker thread. It picks the map to change, marks the key's
 * entry as downloaded under the file's bare name, writes that map to the cache file, and echoes
 * the request's extras in the result broadcast. Like AudioCacheSaver, it runs in the foreground
 * for the duration of each request.
 */
package com.ixlevan.banjarmasinradios;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

// SET_DOWNLOADED: records in the cache file AUDIO_CACHE_FILENAME that KEY was downloaded to PATH,
// then broadcasts SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
// Started as a foreground service.
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		startForeground(R.id.audio_cache_save_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.KEY");
		String path = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.PATH");
		String outcome = "SAVED";
		try
		{
			// The registered map if the service holds one, else the file's, else a new one.
			AudioCacheMap map = AudioCacheService.getCache(filename);
			if (map == null)
			{
				try
				{
					map = AudioCacheLoader.read(this, filename);
				}
				catch (FileNotFoundException e)
				{
					// A missing file is not an error here; the new map starts with no listeners.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the last path element is stored, and getFilePath later joins it to the cache
			// directory, so .../audio_cache/ab12_99.mp3 is stored as ab12_99.mp3.
			map.setFileName(key, new File(path).getName());
			map.setDownloaded(key, true);
			// setState also notifies the map's status listener, if one is set, while the map's
			// lock is held.
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			AudioCacheSaver.write(this, filename, map);
		}
		catch (IOException | ClassNotFoundException e)
		{
			// ClassNotFoundException can only come from reading the old file; in either case the
			// broadcast still goes out, carrying ERROR.
			outcome = "ERROR";
		}
		Intent result = new Intent("com.ixlevan.banjarmasinradios.AudioCacheUpdater.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying every extra hands AUTOPLAY and AUTOPLAY_INTENT back unchanged for the receiver
		// to act on.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		stopForeground(true);
	}
}
