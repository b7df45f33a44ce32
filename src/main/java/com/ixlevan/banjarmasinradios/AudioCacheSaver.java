/*
 * Writes an in-memory cache map back to private storage. onStartCommand makes the service a
 * foreground service before each request is queued. onHandleIntent then serialises the map
 * AudioCacheService holds for the named file, announces SAVED or ERROR locally with that file
 * name, and drops the foreground notification. The notification and the write routine are shared
 * with AudioCacheUpdater.
 */
package com.ixlevan.banjarmasinradios;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

// Writes the map AudioCacheService registered under FILENAME to that file and broadcasts SAVED,
// or ERROR. Started as a foreground service.
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Going foreground on every start keeps the process alive while the write is pending; the
		// same id is reused, so repeated starts update a single notification.
		startForeground(R.id.audio_cache_save_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
		String outcome = "SAVED";
		try
		{
			write(this, filename, AudioCacheService.getCache(filename));
		}
		catch (IOException e)
		{
			outcome = "ERROR";
		}
		Intent result = new Intent("com.ixlevan.banjarmasinradios.AudioCacheSaver.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
		// stopForeground(true) also removes the notification.
		stopForeground(true);
	}

	static void write(Context context, String filename, AudioCacheMap map) throws IOException
	{
		// MODE_PRIVATE replaces whatever the file held before.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))
		{
			// Holding the map's monitor while writing stops its synchronized mutators from
			// changing entries in the middle of serialisation.
			synchronized (map)
			{
				out.writeObject(map);
			}
		}
	}

	// Shown while a cache file is written, on AudioCacheService's channel.
	static Notification notification(Context context)
	{
		// On Android 8 and later a notification posted to a channel that does not exist is not
		// shown.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build();
	}
}
