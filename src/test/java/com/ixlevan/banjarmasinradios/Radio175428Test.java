/*
 * Drives Radio175428 under Robolectric through ScreenTestSupport, with its pls station expanded by
 * its manager. A quiet launch waits until both stations are listed and the manager reports SAVED,
 * so later checks, including the restart load, find the saved list in place. Only the fresh-launch
 * test passes a null intent, and it waits for playback instead.
 */
package com.ixlevan.banjarmasinradios;

import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_ONE_STREAM;
import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_TWO_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	/**
	 * Action prefix; LOAD or EXPAND is appended and matched against the delivered intents.
	 */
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

	/** Launches the screen (from the notification, so nothing auto-plays) until its list is saved. */
	private Radio175428 launch()
	{
		return s.launchFromNotification(this::listSaved);
	}

	private boolean listSaved()
	{
		// Both conditions are needed, because the rows can show before the manager's save has
		// finished.
		return s.listsBothStations() && Radio175428_PlaylistManager.readStatus(s.app) == PlaylistStatus.SAVED;
	}

	@Test
	public void launcherOpensTheScreen()
	{
		// Launcher entry 5 opens this screen.
		Radio175428 screen = s.launch(s.openFromLauncher(5), this::listSaved);
		assertEquals(screen.getString(R.string.Radio175428_activity_title), screen.getTitle());
	}

	@Test
	public void listsItsStationsWithThePlsExpandedByItsManager()
	{
		launch();
		// LOAD when the screen starts and EXPAND for the pls entry.
		assertTrue(s.wasDelivered(MANAGER + "LOAD") && s.wasDelivered(MANAGER + "EXPAND"));
		s.assertListsBothStations();
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		launch();
		s.assertPlayPlaysStationOne();
		s.assertPauseBringsBackPlay();
		s.assertPlayPlaysStationOne();
		s.assertStopBringsBackPlayAndNoTrack();
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		launch();
		s.assertRowTapPlaysStationTwo();
	}

	@Test
	public void freshLaunchPlaysTheFirstStation()
	{
		// A null intent is a fresh launch; only playback is awaited, not the saved list.
		s.launch(null, () -> s.audio.isPlaying());
		// Station one plays by its expanded stream address.
		assertEquals(STATION_ONE_STREAM, s.audio.getCurrentItem().uri);
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		s.assertStationOneInfoShownAgainAfterRecreation(s.openStationOneInfo());
	}

	@Test
	public void progressWithNoLookupPendingShowsTheFailureToast()
	{
		launch();
		s.assertProgressWithNoLookupShowsTheFailureToast();
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175428 screen = launch();
		s.assertRowShareSends(1, screen.getString(R.string.listening_to, "Station Two " + STATION_TWO_STREAM));

		s.playRow(1);
		s.assertMenuShareSends(screen.getString(R.string.listening_to, "Station Two") + " " + STATION_TWO_STREAM);
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launch();
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_all, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS);

		// Playing row 0 between the picks shows that later picks still replace the stored modes.
		s.playRow(0);
		s.pickModesAndAssertStored(R.id.shuffle_mode_off, R.id.repeat_mode_single, Playlist.ShuffleMode.SEQUENTIAL,
				Playlist.RepeatMode.ONE_TRACK);
		s.assertPlaylistModes(Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ONE_TRACK);
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		launch();
		s.assertGoToCurrentTrackSaysThereIsNone();
	}

	@Test
	public void refreshExpandsAgainAndTheSavedListLoadsBackOnRestart()
	{
		launch();
		AudioItem first = s.listedStation(0);
		// Cleared so that only the refresh's deliveries are checked.
		s.delivered.clear();
		assertTrue(s.clickMenu(R.id.refresh));
		// A new object at row 0 shows the list was rebuilt, and listSaved waits for it to be saved
		// again.
		s.waitFor(() -> s.listedStation(0) != first && listSaved());
		assertTrue(s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(STATION_ONE_STREAM, s.listedStation(0).uri);

		// A restart must load the saved list without another EXPAND.
		s.assertRestartLoadsTheSavedListUnexpanded(MANAGER, this::listSaved);
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		launch();
		s.assertUpReturnsToTheLauncher();
	}
}
