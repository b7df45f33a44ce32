package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio175423 as the app runs it: its list (a pls station expanded by its manager and a stream) on
 * the stand-in stations, played through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175423Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final String MANAGER = "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.";

	private ScreenTestSupport<Radio175423> s;

	@Before
	public void setUp() throws Exception
	{
		s = new ScreenTestSupport<Radio175423>(Radio175423.class, R.array.Radio175423_track_files);
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	/** Launches the screen (not from the notification, so nothing auto-plays) until its list is saved. */
	private Radio175423 launch()
	{
		return s.launch(new Intent(s.app, Radio175423.class).putExtra("fromNotification", true), this::listSaved);
	}

	private boolean listSaved()
	{
		return s.list().getAdapter() != null && s.list().getAdapter().getItemCount() == 2
				&& Radio175423_PlaylistManager.readStatus(s.app) == PlaylistStatus.SAVED;
	}

	private AudioItem row(int position)
	{
		return ((PlaylistAdapter) s.list().getAdapter()).getItem(position);
	}

	private static String text(View view, int id)
	{
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private String title()
	{
		return ((TextView) s.activity().findViewById(R.id.track_title)).getText().toString();
	}

	private String sharedText()
	{
		Intent share = shadowOf(s.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The theme's action bar, which holds the options menu. */
	private static Toolbar actionBar(View view)
	{
		if(view instanceof Toolbar)
		{
			return (Toolbar) view;
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			Toolbar bar = actionBar(((ViewGroup) view).getChildAt(i));
			if(bar != null)
			{
				return bar;
			}
		}
		return null;
	}

	@Test
	public void launcherOpensTheScreenAndUpReturnsThere()
	{
		Radio175423 screen = s.launch(s.openFromLauncher(0), this::listSaved);
		assertEquals(screen.getString(R.string.Radio175423_activity_title), screen.getTitle());

		assertTrue(s.clickMenu(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(s.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void freshLaunchListsItsStationsWithThePlsExpandedAndPlaysTheFirst()
	{
		s.launch(null, () -> listSaved() && s.audio.isPlaying());
		assertTrue(s.wasDelivered(MANAGER + "LOAD") && s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(ONE, row(0).uri);
		assertEquals("Station One", row(0).title);
		assertEquals(TWO, row(1).uri);
		assertEquals("Station Two", row(1).title);
		assertEquals(ONE, s.audio.getCurrentItem().uri);
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		Radio175423 screen = launch();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);
		play.performClick();
		s.waitFor(() -> s.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(ONE, s.audio.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals("Station One", title());

		pause.performClick();
		s.waitFor(() -> s.audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());

		screen.findViewById(R.id.stop).performClick();
		s.waitFor(() -> s.audio.isStopped() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());
		assertEquals(screen.getString(R.string.no_track), title());
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		Radio175423 screen = launch();
		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(TWO, s.audio.getCurrentItem().uri);
		assertEquals("Station Two", title());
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
	public void failedLookupShowsTheStationWithoutItsStatus()
	{
		launch();
		s.closeStation(1);
		View info = s.openTrackInfo(1).findViewById(R.id.scrollview);
		assertEquals("Station Two", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Live from port 8001", text(info, R.id.description_text));
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175423 screen = launch();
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
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		Radio175423 screen = launch();
		assertTrue(s.clickMenu(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ScreenTestSupport.latestToast());
	}

	@Test
	public void refreshExpandsAgainWithItsProgressAndTheSavedListLoadsBackOnRestart()
	{
		Radio175423 screen = launch();
		AudioItem first = row(0);
		s.delivered.clear();
		assertTrue(s.clickMenu(R.id.refresh));
		MenuItem refresh = actionBar(screen.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		s.waitFor(() -> row(0) != first && listSaved());
		assertTrue(s.wasDelivered(MANAGER + "EXPAND"));
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(ONE, row(0).uri);

		AudioItem expanded = row(0);
		s.delivered.clear();
		s.controller.pause().stop().restart().resume();
		s.waitFor(() -> row(0) != expanded && listSaved());
		assertTrue(s.wasDelivered(MANAGER + "LOAD"));
		assertFalse(s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(ONE, row(0).uri);
	}
}
