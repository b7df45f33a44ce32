/*
 * An IntentService that deserialises one cache map on its worker thread and publishes it to
 * AudioCacheService before announcing the outcome locally. Listeners can therefore fetch the map
 * by file name once LOADED arrives.
 */
package com.ixlevan.banjarmasinradios;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

// Reads the cache file FILENAME, registers its map with AudioCacheService under that name, then
// broadcasts LOADED; FILE_NOT_FOUND or ERROR otherwise. MERGE_AND_DELETE is echoed.
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String filename = intent.getStringExtra("com.ixlevan.banjarmasinradios.extra.FILENAME");
		String outcome;
		try
		{
			AudioCacheService.registerCache(filename, read(this, filename));
			outcome = "LOADED";
		}
		catch (FileNotFoundException e)
		{
			outcome = "FILE_NOT_FOUND";
		}
		catch (IOException | ClassNotFoundException e)
		{
			outcome = "ERROR";
		}
		// The outcome picks the action suffix; a missing file, for example, gives the action
		// ending in broadcast.FILE_NOT_FOUND, and receivers must accept the default category added
		// next.
		Intent result = new Intent("com.ixlevan.banjarmasinradios.AudioCacheLoader.broadcast." + outcome);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.ixlevan.banjarmasinradios.extra.FILENAME", filename);
		// MERGE_AND_DELETE defaults to false when the request lacks it.
		result.putExtra("com.ixlevan.banjarmasinradios.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ixlevan.banjarmasinradios.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	// The map in the app's private file of that name.
	static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException
	{
		// try-with-resources closes the stream, and with it the file, whether reading succeeds or
		// not.
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename)))
		{
			return (AudioCacheMap) in.readObject();
		}
	}
}
