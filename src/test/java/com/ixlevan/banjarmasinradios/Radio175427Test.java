package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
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
 * Radio175427 as the app runs it: its two direct streams (not expandable, so no manager and no
 * refresh) on the stand-in stations, played through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175427Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";

	private ScreenTestSupport<Radio175427> s;

	@Before
	public void setUp() throws Exception
	{
		s = new ScreenTestSupport<Radio175427>(Radio175427.class, R.array.Radio175427_track_files);
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	/** Launches the screen until it is bound and lists its stations; from the notification, so nothing auto-plays. */
	private Radio175427 launch(Intent intent)
	{
		return s.launch(intent, () -> s.list().getAdapter() != null && s.list().getAdapter().getItemCount() == 2
				&& s.audio.getPlaylist() != null);
	}

	private Radio175427 launch()
	{
		return launch(new Intent(s.app, Radio175427.class).putExtra("fromNotification", true));
	}

	private AudioItem row(int position)
	{
		return ((PlaylistAdapter) s.list().getAdapter()).getItem(position);
	}

	private static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	private String sharedText()
	{
		Intent share = shadowOf(s.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsStationsAndPlaysTheFirst()
	{
		Radio175427 screen = launch(s.openFromLauncher(4));
		assertEquals(screen.getString(R.string.Radio175427_activity_title), screen.getTitle());
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(ONE, s.audio.getCurrentItem().uri);
		assertEquals("Station One", row(0).title);
		assertEquals(TWO, row(1).uri);
		assertEquals("Station Two", row(1).title);
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		Radio175427 screen = launch();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);
		play.performClick();
		s.waitFor(() -> s.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(ONE, s.audio.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals("Station One", text(screen.findViewById(R.id.track_title)));

		pause.performClick();
		s.waitFor(() -> s.audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());

		play.performClick();
		s.waitFor(() -> s.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.stop).performClick();
		s.waitFor(() -> s.audio.isStopped() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		Radio175427 screen = launch();
		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(TWO, s.audio.getCurrentItem().uri);
		assertEquals("Station Two", text(screen.findViewById(R.id.track_title)));
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		Dialog dialog = s.openTrackInfo(0);
		ScreenTestSupport.assertStationOneInfo(dialog);

		// Robolectric's showDialog keeps no managed dialogs, so the old dialog stays the latest
		// and nothing is restored: dialog 2 is shown again here as the framework restores it, from
		// the new instance's saved fields.
		s.controller.recreate();
		s.activity().showDialog(2);
		assertNotSame(dialog, ScreenTestSupport.latestDialog());
		ScreenTestSupport.assertStationOneInfo(ScreenTestSupport.latestDialog());
	}

	@Test
	public void failedLookupsShowTheTitleAloneOrTheFailureToast()
	{
		launch();
		s.closeStation(1);
		Dialog dialog = s.openTrackInfo(1);
		assertEquals("Station Two", text(dialog.findViewById(R.id.title_text)));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Live from port 8001", text(dialog.findViewById(R.id.description_text)));
		assertNull(s.activity().pendingTask);

		s.activity().showDialog(3);
		s.waitFor(() -> ScreenTestSupport.latestToast() != null);
		assertEquals(s.activity().getString(R.string.unable_to_get_track_info), ScreenTestSupport.latestToast());
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175427 screen = launch();
		assertTrue(s.clickContextItem(1, 4));
		assertEquals(screen.getString(R.string.listening_to, "Station Two " + TWO), sharedText());

		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertTrue(s.clickMenu(R.id.share));
		assertEquals(screen.getString(R.string.listening_to, "Station Two") + " " + TWO, sharedText());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launch();
		SharedPreferences prefs = s.app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity",
				Context.MODE_PRIVATE);
		s.row(0).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		s.clickMenu(R.id.shuffle_mode_on);
		assertTrue(s.clickMenu(R.id.repeat_mode_all));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getPlaylist().repeatMode);
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		Radio175427 screen = launch();
		assertTrue(s.clickMenu(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ScreenTestSupport.latestToast());
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		Radio175427 screen = launch();
		assertTrue(s.clickMenu(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(s.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
