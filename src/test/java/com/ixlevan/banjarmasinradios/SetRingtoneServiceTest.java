/*
 * Starts SetRingtoneService the way a screen does and records the result broadcasts it sends
 * through LocalBroadcastManager. An existing file must be copied into a new MediaStore audio row
 * marked as a ringtone and become the default ringtone. A missing file must answer ERROR and leave
 * that default unchanged.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
	private static final String PREFIX = "com.ixlevan.banjarmasinradios.SetRingtoneService.";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Action suffixes in the order they arrive. The receiver adds to it during looper idling, and
	 * setRingtone polls its size.
	 */
	private final List<String> results = new ArrayList<>();

	@Test
	public void localFileBecomesDefaultRingtoneAndMissingFileIsError() throws Exception
	{
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		BroadcastReceiver recorder = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Only the suffix is kept, so the expected list reads "RINGTONE_SET", "ERROR".
				results.add(intent.getAction().substring(PREFIX.length()));
			}
		};
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		try
		{
			byte[] audio = "ID3 a ringtone".getBytes();
			File song = new File(app.getFilesDir(), "tone.mp3");
			Files.write(song.toPath(), audio);
			// This JDK keeps Robolectric from closing the media provider's file descriptors, so the
			// new row's content is caught in a stream of the test's.
			Uri row = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1);
			ByteArrayOutputStream written = new ByteArrayOutputStream();
			// Opening an output stream on the row's URI now writes into written, so the copied
			// bytes can be compared below.
			shadowOf(app.getContentResolver()).registerOutputStream(row, written);
			setRingtone(song.getPath());
			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
			assertArrayEquals(audio, written.toByteArray());
			try (Cursor cursor = app.getContentResolver().query(row, new String[] {"relative_path", "is_ringtone"}, null, null, null))
			{
				assertTrue(cursor.moveToFirst());
				assertTrue(cursor.getString(0).startsWith("Ringtones"));
				// The is_ringtone column is 1 when the row is flagged as a ringtone.
				assertEquals(1, cursor.getInt(1));
			}

			setRingtone(new File(app.getFilesDir(), "missing.mp3").getPath());
			// Exactly one answer per call, in call order; no extra broadcast arrived.
			assertEquals(Arrays.asList("RINGTONE_SET", "ERROR"), results);
			assertEquals(row, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		}
		finally
		{
			// The manager instance outlives the test, so the receiver is removed even when an
			// assertion fails.
			LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		}
	}

	// Starts the service as a screen does and waits for its answer.
	private void setRingtone(String path) throws InterruptedException
	{
		// The loop below waits for one answer past this count, so a call is done only when its own
		// reply arrives.
		int answered = results.size();
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", new AudioItem(path, "Tone", null, AudioItem.TrackType.FILE))
				.putExtra(PREFIX + "AUDIO_FOLDER", "audio")
				.putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// startCommand(0, 1) hands the built intent to onStartCommand with flags 0 and startId 1.
		Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 10000;
		while (results.size() == answered)
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			// LocalBroadcastManager posts delivery to the main looper, so the receiver runs only
			// when the looper is idled.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
