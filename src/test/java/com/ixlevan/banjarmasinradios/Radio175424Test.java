/*
 * Drives Radio175424 under Robolectric through the ScreenTestSupport helper; its stations are
 * plain streams, so the manager plays no part. The quiet launch is ready once the list has an
 * adapter, because no manager load has to finish, and one test checks that LOAD and EXPAND are
 * never delivered. Other tests launch fresh with playback running when they need a current
 * station, then check playback, dialogs, sharing and modes through the helper. The failure test
 * also reads lastBadPage to show that an unreachable station is not cached.
 */
package com.ixlevan.banjarmasinradios;

import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_ONE_STREAM;
import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_TWO_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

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
	/**
	 * Used only to prove that neither LOAD nor EXPAND is delivered for this screen.
	 */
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
		// An adapter on the list is enough, since no manager load has to finish first.
		return s.launchFromNotification(() -> s.list().getAdapter() != null);
	}

	/** A fresh launch plays the first station. */
	private Radio175424 launchPlaying()
	{
		// A null intent is a fresh launch; waiting for playback means the first station has
		// started.
		return s.launch(null, () -> s.audio.isPlaying());
	}

	@Test
	public void launcherOpensTheScreenWhichPlaysTheFirstStation()
	{
		// Launcher entry 1 opens this screen, and a launcher start plays the first station.
		Radio175424 screen = s.launch(s.openFromLauncher(1), () -> s.audio.isPlaying());
		assertEquals(screen.getString(R.string.Radio175424_activity_title), screen.getTitle());
		assertEquals(STATION_ONE_STREAM, s.audio.getCurrentItem().uri);
	}

	@Test
	public void listsItsTwoStreamsWithoutItsManager()
	{
		launch();
		// Exactly two rows: the streams are listed as they are, with nothing expanded.
		assertEquals(2, s.list().getAdapter().getItemCount());
		s.assertListsBothStations();
		// Neither manager action is seen, so the list was built without the manager.
		assertFalse(s.wasDelivered(MANAGER + "LOAD") || s.wasDelivered(MANAGER + "EXPAND"));
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		launch();
		s.assertPlayPlaysStationOne();
		s.assertPauseBringsBackPlay();
		// Playing again after a pause checks that playback resumes on station one before stop is
		// tried.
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
		// The dialog opened for station one is passed on, so the helper can check that it comes
		// back after a recreation.
		s.assertStationOneInfoShownAgainAfterRecreation(s.openStationOneInfo());
	}

	@Test
	public void failedLookupsShowTheStationAloneOrTheFailureToast()
	{
		launch();
		// Closing station two's server makes its lookup unable to connect.
		s.closeStation(1);
		Dialog dialog = s.openTrackInfo(1);
		ScreenTestSupport.assertStationTwoShownWithoutStatus(dialog);
		// An unreachable station is asked again next time; only a bad status page is remembered.
		assertNull(s.activity().lastBadPage);
		dialog.dismiss();

		// Opens the progress dialog with no lookup pending and expects the failure toast.
		s.assertProgressWithNoLookupShowsTheFailureToast();
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		// Launched playing, because the menu share sends the current station.
		Radio175424 screen = launchPlaying();
		// The menu share formats the name and adds the address; the row share below formats both
		// in one argument.
		s.assertMenuShareSends(screen.getString(R.string.listening_to, "Station One") + " " + STATION_ONE_STREAM);
		s.assertRowShareSends(1, screen.getString(R.string.listening_to, "Station Two " + STATION_TWO_STREAM));
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launchPlaying();
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_all, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS);
		s.assertPlaylistModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);

		s.pickModesAndAssertStored(R.id.shuffle_mode_off, R.id.repeat_mode_single, Playlist.ShuffleMode.SEQUENTIAL,
				Playlist.RepeatMode.ONE_TRACK);
		// Repeat off is picked from the menu and checked on the service's playlist, not only in
		// storage.
		assertTrue(s.clickMenu(R.id.repeat_mode_off));
		assertEquals(Playlist.RepeatMode.OFF, s.audio.getPlaylist().repeatMode);
	}

	@Test
	public void freshLaunchLeavesTheStationThatPlaysAlone()
	{
		launch();
		// The helper checks that a fresh launch does not restart a station that is already
		// playing.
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
