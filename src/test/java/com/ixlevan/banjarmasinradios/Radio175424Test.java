package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio175424 as the app runs it: its two direct streams on the stand-in stations, played through
 * the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175424Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final String MANAGER = "com.ixlevan.banjarmasinradios.Radio175424.PlaylistManager.action.";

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

	private String text(int id)
	{
		return ((TextView) s.activity().findViewById(id)).getText().toString();
	}

	private String sharedText()
	{
		Intent share = shadowOf(s.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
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
		View play = s.activity().findViewById(R.id.play);
		View pause = s.activity().findViewById(R.id.pause);
		play.performClick();
		s.waitFor(() -> s.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(ONE, s.audio.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals("Station One", text(R.id.track_title));

		pause.performClick();
		s.waitFor(() -> s.audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());

		play.performClick();
		s.waitFor(() -> s.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		s.activity().findViewById(R.id.stop).performClick();
		s.waitFor(() -> s.audio.isStopped() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());
		assertEquals(s.activity().getString(R.string.no_track), text(R.id.track_title));
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		launch();
		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(TWO, s.audio.getCurrentItem().uri);
		assertEquals("Station Two", text(R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		Dialog dialog = s.openTrackInfo(0);
		ScreenTestSupport.assertStationOneInfo(dialog);

		s.controller.recreate();
		// Robolectric's showDialog keeps no managed dialogs to restore, so it is shown again as
		// the framework would; it is filled from the restored state.
		s.activity().showDialog(2);
		assertNotSame(dialog, ScreenTestSupport.latestDialog());
		ScreenTestSupport.assertStationOneInfo(ScreenTestSupport.latestDialog());
	}

	@Test
	public void failedLookupsShowTheStationAloneOrTheFailureToast()
	{
		launch();
		s.closeStation(1);
		Dialog dialog = s.openTrackInfo(1);
		assertEquals("Station Two", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Live from port 8001", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// An unreachable station is asked again next time; only a bad status page is remembered.
		assertNull(s.activity().lastBadPage);
		dialog.dismiss();

		s.activity().showDialog(3);
		s.waitFor(() -> ScreenTestSupport.latestToast() != null);
		assertEquals(s.activity().getString(R.string.unable_to_get_track_info), ScreenTestSupport.latestToast());
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		launchPlaying();
		assertTrue(s.clickMenu(R.id.share));
		assertEquals(s.activity().getString(R.string.listening_to, "Station One") + " " + ONE, sharedText());

		assertTrue(s.clickContextItem(1, 4));
		assertEquals(s.activity().getString(R.string.listening_to, "Station Two " + TWO), sharedText());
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
		assertTrue(s.clickMenu(R.id.goto_current_track));
		assertEquals(s.activity().getString(R.string.no_current_track), ScreenTestSupport.latestToast());
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		launch();
		assertTrue(s.clickMenu(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(s.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(s.activity().isFinishing());
	}
}
