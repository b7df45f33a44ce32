/*
 * Inflates three layouts with an inflater taken from a started MainActivity and checks that each
 * one holds the views the screens look up by ID, so a removed or renamed view fails here.
 * assertViews uses the resource entry name as the failure message, which names the missing view.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The layouts the screens inflate hold every view the screens look up in them.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest
{
	@Test
	public void layoutsHoldTheViewsTheScreensLookUp()
	{
		// The inflater comes from an activity, so the layouts are inflated with its context and
		// theme.
		LayoutInflater inflater = LayoutInflater.from(Robolectric.setupActivity(MainActivity.class));

		View controls = inflater.inflate(R.layout.radio_controls, null);
		// The controls layout's root must itself be a LinearLayout that carries the music_controls
		// ID.
		assertTrue(controls instanceof LinearLayout && controls.getId() == R.id.music_controls);
		assertViews(controls, R.id.play, R.id.pause, R.id.stop, R.id.seekbar, R.id.track_title, R.id.time_current);

		assertViews(inflater.inflate(R.layout.audio_track_info, null), R.id.scrollview, R.id.title_text,
				R.id.artist_heading, R.id.artist_line, R.id.artist_text, R.id.album_heading, R.id.album_line,
				R.id.album_text, R.id.year_heading, R.id.year_line, R.id.year_text, R.id.shoutcast_heading,
				R.id.shoutcast_line, R.id.shoutcast_text, R.id.description_heading, R.id.description_line,
				R.id.description_text);

		// The row layout must contain the framework's text1 ID, and it must be a TextView.
		assertTrue(inflater.inflate(R.layout.audio_list_row_radio175428, null).findViewById(android.R.id.text1)
				instanceof TextView);
	}

	private static void assertViews(View root, int... ids)
	{
		for(int id : ids)
		{
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
		}
	}
}
