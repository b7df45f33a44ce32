/*
 * Drives Radio175423 under Robolectric through a ScreenTestSupport helper, which holds the
 * launched activity, the bound audio service and a record of delivered intents. Each test gets a
 * fresh helper in setUp and closes it in tearDown. Tests launch the screen and wait on a condition
 * until loading or playback has finished, then assert through helper methods shared with the other
 * screen tests. Most tests launch from the notification, so nothing plays by itself, and they wait
 * until the manager has listed both stations and saved the list.
 */
package com.ixlevan.banjarmasinradios;

import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_ONE_STREAM;
import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_TWO_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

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
	/**
	 * Prefix of the manager's actions; tests append LOAD or EXPAND and look each one up in the
	 * helper's record of delivered intents.
	 */
	private static final String MANAGER = "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.action.";

	/**
	 * Built again for every test in setUp, so no screen, binding or delivered-intent record
	 * carries over from one test to the next.
	 */
	private ScreenTestSupport<Radio175423> s;

	@Before
	public void setUp() throws Exception
	{
		// The screen class and its track-files array resource go to the helper, and every later
		// step goes through the helper.
		s = new ScreenTestSupport<Radio175423>(Radio175423.class, R.array.Radio175423_track_files);
	}

	@After
	public void tearDown()
	{
		// JUnit runs this after every test, even a failed one, so the helper is closed before the
		// next setUp.
		s.close();
	}

	/** Launches the screen (from the notification, so nothing auto-plays) until its list is saved. */
	private Radio175423 launch()
	{
		// Passes listSaved as the condition the helper waits on before it hands back the screen.
		return s.launchFromNotification(this::listSaved);
	}

	private boolean listSaved()
	{
		// Both checks are needed: the rows can show before the manager's status reads SAVED, and
		// the restart check needs the saved list to exist.
		return s.listsBothStations() && Radio175423_PlaylistManager.readStatus(s.app) == PlaylistStatus.SAVED;
	}

	/** The theme's action bar, which holds the options menu. */
	private static Toolbar actionBar(View view)
	{
		// Searches the view tree depth-first from the given root and returns the first Toolbar it
		// meets, or null if there is none.
		if(view instanceof Toolbar)
		{
			return (Toolbar) view;
		}
		// The instanceof test sits in the loop condition, so a leaf view ends the loop before any
		// cast to ViewGroup.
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
		// Launcher entry 0 opens this screen; the wait still needs the saved list, so the title
		// and Up checks run on a fully loaded screen.
		Radio175423 screen = s.launch(s.openFromLauncher(0), this::listSaved);
		assertEquals(screen.getString(R.string.Radio175423_activity_title), screen.getTitle());
		s.assertUpReturnsToTheLauncher();
	}

	@Test
	public void freshLaunchListsItsStationsWithThePlsExpandedAndPlaysTheFirst()
	{
		// A null intent is a fresh launch, so the wait needs the saved list and also a playing
		// service.
		s.launch(null, () -> listSaved() && s.audio.isPlaying());
		// Both actions must be seen: LOAD when the screen starts and EXPAND for the pls entry.
		assertTrue(s.wasDelivered(MANAGER + "LOAD") && s.wasDelivered(MANAGER + "EXPAND"));
		s.assertListsBothStations();
		// The first station plays by its expanded stream address.
		assertEquals(STATION_ONE_STREAM, s.audio.getCurrentItem().uri);
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		launch();
		s.assertPlayPlaysStationOne();
		s.assertPauseBringsBackPlay();
		s.assertStopBringsBackPlayAndNoTrack();
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		launch();
		s.assertRowTapPlaysStationTwo();
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		s.openStationOneInfo();

		// The activity is recreated while the info dialog is open; the dialog must come back shown
		// and filled with the same station-one figures.
		s.controller.recreate();
		s.waitFor(() -> ScreenTestSupport.latestDialog().isShowing());
		ScreenTestSupport.assertStationOneInfo(ScreenTestSupport.latestDialog());
	}

	@Test
	public void failedLookupShowsTheStationWithoutItsStatus()
	{
		launch();
		// With station two's server closed, its status lookup fails, but the dialog must still
		// show the station.
		s.closeStation(1);
		ScreenTestSupport.assertStationTwoShownWithoutStatus(s.openTrackInfo(1));
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175423 screen = launch();
		// The row share passes name and address as one formatted argument; the menu share below
		// formats the name and adds the address after a space.
		s.assertRowShareSends(1, screen.getString(R.string.listening_to, "Station Two " + STATION_TWO_STREAM));

		// The menu shares the current station, so row 1 is played first.
		s.playRow(1);
		s.assertMenuShareSends(screen.getString(R.string.listening_to, "Station Two") + " " + STATION_TWO_STREAM);
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launch();
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_all, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS);

		// Playing row 0 between the two picks checks that a later pick still replaces the stored
		// modes while a track is current.
		s.playRow(0);
		s.pickModesAndAssertStored(R.id.shuffle_mode_off, R.id.repeat_mode_single, Playlist.ShuffleMode.SEQUENTIAL,
				Playlist.RepeatMode.ONE_TRACK);
		s.assertPlaylistModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
	}

	@Test
	public void savedShuffleHoldsForTheLoadedListAndTheIndicatorsCycleTheModes()
	{
		// Stored before launch, so the list must load shuffled.
		s.saveShuffleOn();
		launch();
		s.assertSavedShuffleLoadsAndTheIndicatorsCycle();
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		launch();
		s.assertGoToCurrentTrackSaysThereIsNone();
	}

	@Test
	public void refreshExpandsAgainWithItsProgressAndTheSavedListLoadsBackOnRestart()
	{
		Radio175423 screen = launch();
		AudioItem first = s.listedStation(0);
		// Clearing the record lets the check below see only what the refresh itself delivers.
		s.delivered.clear();
		assertTrue(s.clickMenu(R.id.refresh));
		MenuItem refresh = actionBar(screen.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
		// While the expansion runs, the refresh item's action view stays expanded and serves as
		// its progress indicator.
		assertTrue(refresh.isActionViewExpanded());
		// A different object at row 0 shows the list was rebuilt; listSaved also waits for the new
		// save before the restart check.
		s.waitFor(() -> s.listedStation(0) != first && listSaved());
		assertTrue(s.wasDelivered(MANAGER + "EXPAND"));
		// The action view is collapsed again once the expansion is done.
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(STATION_ONE_STREAM, s.listedStation(0).uri);

		// A restart must load the saved list without another EXPAND, and it waits on listSaved
		// again.
		s.assertRestartLoadsTheSavedListUnexpanded(MANAGER, this::listSaved);
	}
}
