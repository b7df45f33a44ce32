package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
 * Radio175428 as the app runs it: its list (a pls station expanded by its manager and a stream) on
 * the stand-in stations, played through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175428Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final String MANAGER = "com.ixlevan.banjarmasinradios.Radio175428.PlaylistManager.action.";

	private ScreenTestSupport<Radio175428> s;

	@Before
	public void setUp() throws Exception
	{
		s = new ScreenTestSupport<Radio175428>(Radio175428.class, R.array.Radio175428_track_files);
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	/** Launches the screen (not from the notification, so nothing auto-plays) until its list is saved. */
	private Radio175428 launch()
	{
		return s.launch(new Intent(s.app, Radio175428.class).putExtra("fromNotification", true), this::listSaved);
	}

	private boolean listSaved()
	{
		return s.list().getAdapter() != null && s.list().getAdapter().getItemCount() == 2
				&& Radio175428_PlaylistManager.readStatus(s.app) == PlaylistStatus.SAVED;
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
	public void launcherOpensTheScreen()
	{
		Radio175428 screen = s.launch(s.openFromLauncher(5), this::listSaved);
		assertEquals(screen.getString(R.string.Radio175428_activity_title), screen.getTitle());
	}

	@Test
	public void listsItsStationsWithThePlsExpandedByItsManager()
	{
		launch();
		assertTrue(s.wasDelivered(MANAGER + "LOAD") && s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(ONE, row(0).uri);
		assertEquals("Station One", row(0).title);
		assertEquals(TWO, row(1).uri);
		assertEquals("Station Two", row(1).title);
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
	public void freshLaunchPlaysTheFirstStation()
	{
		s.launch(null, () -> s.audio.isPlaying());
		assertEquals(ONE, s.audio.getCurrentItem().uri);
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		ScreenTestSupport.assertStationOneInfo(s.openTrackInfo(0));

		s.controller.recreate();
		s.waitFor(() -> ScreenTestSupport.latestDialog().isShowing());
		ScreenTestSupport.assertStationOneInfo(ScreenTestSupport.latestDialog());
	}

	@Test
	public void progressWithNoLookupPendingShowsTheFailureToast()
	{
		launch();
		s.activity().showDialog(3);
		s.waitFor(() -> ScreenTestSupport.latestToast() != null);
		assertEquals(s.activity().getString(R.string.unable_to_get_track_info), ScreenTestSupport.latestToast());
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		launch();
		assertTrue(s.clickContextItem(1, 4));
		assertEquals(s.activity().getString(R.string.listening_to, "Station Two " + TWO), sharedText());

		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertTrue(s.clickMenu(R.id.share));
		assertEquals(s.activity().getString(R.string.listening_to, "Station Two") + " " + TWO, sharedText());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launch();
		SharedPreferences prefs = s.app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity",
				Context.MODE_PRIVATE);
		s.clickMenu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertTrue(s.clickMenu(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		s.row(0).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		s.clickMenu(R.id.shuffle_mode_off);
		assertTrue(s.clickMenu(R.id.repeat_mode_single));
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio.getPlaylist().repeatMode);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		launch();
		assertTrue(s.clickMenu(R.id.goto_current_track));
		assertEquals(s.activity().getString(R.string.no_current_track), ScreenTestSupport.latestToast());
	}

	@Test
	public void refreshExpandsAgainAndTheSavedListLoadsBackOnRestart()
	{
		launch();
		AudioItem first = row(0);
		s.delivered.clear();
		assertTrue(s.clickMenu(R.id.refresh));
		s.waitFor(() -> row(0) != first && listSaved());
		assertTrue(s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(ONE, row(0).uri);

		AudioItem expanded = row(0);
		s.delivered.clear();
		s.controller.pause().stop().restart().resume();
		s.waitFor(() -> row(0) != expanded && listSaved());
		assertTrue(s.wasDelivered(MANAGER + "LOAD"));
		assertFalse(s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(ONE, row(0).uri);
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
