/*
 * Drives Radio175427 under Robolectric through ScreenTestSupport. Its launch waits until both
 * stations are listed and the service has a playlist. The launch without an argument uses the
 * helper's notification intent, so nothing plays by itself, while the launcher test waits for
 * playback on its own. The failure test also checks that no lookup task is left pending after a
 * station's status could not be fetched.
 */
package com.ixlevan.banjarmasinradios;

import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_ONE_STREAM;
import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_TWO_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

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

	/** Launches the screen until it is bound and lists its stations. */
	private Radio175427 launch(Intent intent)
	{
		// The rows and the service's playlist are checked together, so tests start with both the
		// screen and the service ready.
		return s.launch(intent, () -> s.listsBothStations() && s.audio.getPlaylist() != null);
	}

	/** From the notification, so nothing auto-plays. */
	private Radio175427 launch()
	{
		return launch(s.notificationIntent());
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsStationsAndPlaysTheFirst()
	{
		// Launcher entry 4; playback is awaited only after the title check.
		Radio175427 screen = launch(s.openFromLauncher(4));
		assertEquals(screen.getString(R.string.Radio175427_activity_title), screen.getTitle());
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(STATION_ONE_STREAM, s.audio.getCurrentItem().uri);
		s.assertListsBothStations();
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		launch();
		s.assertPlayPlaysStationOne();
		s.assertPauseBringsBackPlay();
		// Played again after the pause, to show that it resumes station one before stop.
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
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		s.assertStationOneInfoShownAgainAfterRecreation(s.openStationOneInfo());
	}

	@Test
	public void failedLookupsShowTheTitleAloneOrTheFailureToast()
	{
		launch();
		// Station two's server is closed first, so its lookup fails.
		s.closeStation(1);
		ScreenTestSupport.assertStationTwoShownWithoutStatus(s.openTrackInfo(1));
		// No lookup task remains after the failed lookup has been shown.
		assertNull(s.activity().pendingTask);

		s.assertProgressWithNoLookupShowsTheFailureToast();
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175427 screen = launch();
		s.assertRowShareSends(1, screen.getString(R.string.listening_to, "Station Two " + STATION_TWO_STREAM));

		// Played so that the menu share uses station two.
		s.playRow(1);
		s.assertMenuShareSends(screen.getString(R.string.listening_to, "Station Two") + " " + STATION_TWO_STREAM);
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launch();
		// A current track is set before the modes are picked.
		s.playRow(0);
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_all, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS);
		s.assertPlaylistModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
	}

	@Test
	public void freshLaunchLeavesTheStationThatPlaysAlone()
	{
		launch();
		s.assertFreshLaunchLeavesThePlayingStationAlone();
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		launch();
		s.assertGoToCurrentTrackSaysThereIsNone();
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		launch();
		s.assertUpReturnsToTheLauncher();
	}
}
