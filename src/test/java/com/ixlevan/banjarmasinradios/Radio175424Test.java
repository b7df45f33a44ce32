package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Radio175424 as the app runs it: its two direct streams on the stand-in stations, played through
 * the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio175424Test.ShadowManagedDialogs.class)
public class Radio175424Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final String MANAGER = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.";

	/**
	 * Activity's own managed dialogs: Robolectric's showDialog prepares a dialog only once and
	 * keeps it out of the saved state, so a recreation would not bring it back.
	 */
	@Implements(Activity.class)
	public static class ShadowManagedDialogs extends ShadowActivity
	{
		@ForType(Activity.class)
		interface ActivityDialogs
		{
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}

		@Implementation
		@Override
		protected boolean showDialog(int id, Bundle args)
		{
			return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
		}

		@Implementation
		@Override
		protected void dismissDialog(int id)
		{
			reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
		}

		@Implementation
		@Override
		protected void removeDialog(int id)
		{
			reflector(ActivityDialogs.class, realActivity).removeDialog(id);
		}
	}

	private ScreenTestSupport<Radio175424> s;

	@Before
	public void setUp() throws Exception
	{
		s = new ScreenTestSupport<Radio175424>(Radio175424.class, R.array.Radio175424_track_files);
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	/** Launches the screen as its notification does, so nothing auto-plays. */
	private Radio175424 launch()
	{
		return s.launch(new Intent(s.app, Radio175424.class).putExtra("fromNotification", true),
				() -> s.list().getAdapter() != null);
	}

	/** A fresh launch plays the first station. */
	private Radio175424 launchPlaying()
	{
		return s.launch(null, () -> s.audio.isPlaying());
	}

	private AudioItem row(int position)
	{
		return ((PlaylistAdapter) s.list().getAdapter()).getItem(position);
	}

	@Test
	public void launcherOpensTheScreenWhichPlaysTheFirstStation()
	{
		Radio175424 screen = s.launch(s.openFromLauncher(1), () -> s.audio.isPlaying());
		assertEquals(screen.getString(R.string.Radio175424_activity_title), screen.getTitle());
		assertEquals(ONE, s.audio.getCurrentItem().uri);
	}

	@Test
	public void listsItsTwoStreamsWithoutItsManager()
	{
		launch();
		assertEquals(2, s.list().getAdapter().getItemCount());
		assertEquals(ONE, row(0).uri);
		assertEquals("Station One", row(0).title);
		assertEquals(TWO, row(1).uri);
		assertEquals("Station Two", row(1).title);
		assertFalse(s.wasDelivered(MANAGER + "LOAD") || s.wasDelivered(MANAGER + "EXPAND"));
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		launch();
		s.playPauseStop(ONE, "Station One");
		assertEquals(s.activity().getString(R.string.no_track), s.text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		launch();
		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(TWO, s.audio.getCurrentItem().uri);
		assertEquals("Station Two", s.text(R.id.track_title));
	}

	private void assertStationTwoInfo(Dialog dialog)
	{
		Context c = s.activity();
		String info = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
		assertTrue(info, info.contains(c.getString(R.string.metadata_max_listeners, 50)));
		assertTrue(info, info.contains(c.getString(R.string.metadata_bitrate, 64)));
		assertEquals("Station Two\n\nSong Two", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		Dialog dialog = s.openTrackInfo(1);
		assertStationTwoInfo(dialog);

		s.controller.recreate();
		s.waitFor(() -> ScreenTestSupport.latestDialog() != dialog);
		assertFalse(dialog.isShowing());
		assertTrue(ScreenTestSupport.latestDialog().isShowing());
		assertStationTwoInfo(ScreenTestSupport.latestDialog());

		// Shown again, the dialog is filled afresh.
		ScreenTestSupport.latestDialog().dismiss();
		Dialog again = s.openTrackInfo(0);
		assertEquals("Station One\n\nSong One", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void progressWithNoLookupPendingShowsTheFailureToast()
	{
		launch();
		s.assertNoLookupToast();
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		launchPlaying();
		assertTrue(s.clickMenu(R.id.share));
		assertEquals(s.activity().getString(R.string.listening_to, "Station One") + " " + ONE, s.sharedText());

		assertTrue(s.clickContextItem(1, 4));
		assertEquals(s.activity().getString(R.string.listening_to, "Station Two " + TWO), s.sharedText());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launchPlaying();
		SharedPreferences prefs = s.app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity",
				Context.MODE_PRIVATE);
		s.clickMenu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audio.getPlaylist().shuffleMode);
		assertTrue(s.clickMenu(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getPlaylist().repeatMode);

		s.clickMenu(R.id.shuffle_mode_off);
		assertTrue(s.clickMenu(R.id.repeat_mode_single));
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertTrue(s.clickMenu(R.id.repeat_mode_off));
		assertEquals(Playlist.RepeatMode.OFF, s.audio.getPlaylist().repeatMode);
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		launch();
		s.assertGotoCurrentTrackToast();
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		launch();
		s.assertUpReturnsToLauncher();
	}
}
