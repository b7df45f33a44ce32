/*
 * Each request is handled on the IntentService worker thread. onHandleIntent reads the extras,
 * open picks the audio source, copy streams it into shared storage, and then the MediaStore row
 * and the default-sound setting follow. The outcome is always sent as a local broadcast, even
 * after a failure.
 */
package com.ixlevan.banjarmasinradios;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Copies AUDIO_ITEM's audio into the public Ringtones, Notifications or Alarms folder (by
// RINGTONE_TYPE), registers it with MediaStore and makes it the default sound of that type.
// Broadcasts RINGTONE_SET, or ERROR.
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.ixlevan.banjarmasinradios.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		// A missing type defaults to TYPE_RINGTONE. Any value other than notification or alarm
		// still goes to the Ringtones folder, and only TYPE_RINGTONE itself sets IS_RINGTONE.
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String outcome = "RINGTONE_SET";
		try
		{
			String folder = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
					: (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
			String name = new File(item.uri).getName();
			InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// From Android 10 MediaStore creates the file in the public folder and hands it out.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
			}
			else
			{
				// Before Android 10 the file is written directly into the public folder, with
				// mkdirs creating it if it is missing. Only after that is the file registered,
				// with its absolute path in DATA.
				File directory = Environment.getExternalStoragePublicDirectory(folder);
				directory.mkdirs();
				File file = new File(directory, name);
				copy(in, new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		}
		catch (IOException e)
		{
			// An IOException from opening, downloading or copying skips the default-sound step,
			// but the result is still broadcast below.
			outcome = "ERROR";
		}
		Intent result = new Intent(PREFIX + outcome);
		// Receivers' filters must list CATEGORY_DEFAULT, because every category an intent carries
		// has to appear in the filter for it to match.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	private static void copy(InputStream source, OutputStream target) throws IOException
	{
		// Both streams are closed here, even on failure, so callers hand their streams over and
		// must not use them afterwards.
		try (InputStream in = source; OutputStream out = target)
		{
			byte[] buffer = new byte[8192];
			for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
			{
				out.write(buffer, 0, count);
			}
		}
	}

	// An asset under the playlist's folder, a download of a remote URI, or a local file.
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		// Assets are checked before remote URIs. An asset path joins folder and uri, e.g. folder
		// "music" and "a.mp3" give "music/a.mp3".
		if (item.isAsset())
		{
			return getAssets().open(folder + "/" + item.uri);
		}
		if (item.isRemote())
		{
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(Uri.parse(item.uri).getPath());
	}
}
