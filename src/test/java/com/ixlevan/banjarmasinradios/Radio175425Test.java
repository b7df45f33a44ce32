/*
 * Drives Radio175425 under Robolectric through ScreenTestSupport, and also talks to the station
 * servers directly. One test opens a real listener socket on station one, so the status figures
 * come from the server's own count. Another starts a RadioServer on port 8001 again to show that a
 * lookup which failed to connect is tried again. tearDown clears the manager's static loaded
 * playlist as well as closing the helper, so a list loaded in one test cannot carry into the next.
 */
package com.ixlevan.banjarmasinradios;

import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_ONE_STREAM;
import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_TWO_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.RadioServer;

/**
 * Radio175425 as the app runs it: its pls and m3u stations expanded by its manager from the
 * stand-in stations, played through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175425Test
{
	/**
	 * Action prefix; LOAD or EXPAND is appended and matched against the delivered intents.
	 */
	private static final String MANAGER = "com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.";
	/**
	 * Expected status for station one while exactly one listener, the socket opened in the
	 * track-info test, is connected.
	 */
	private static final String STATUS_ONE = "Station online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
			+ "Maximum listeners: 100\nBitrate: 128 kbps";

	private ScreenTestSupport<Radio175425> s;

	@Before
	public void setUp() throws Exception
	{
		s = new ScreenTestSupport<Radio175425>(Radio175425.class, R.array.Radio175425_track_files);
	}

	@After
	public void tearDown()
	{
		s.close();
		// The manager's loaded playlist is set through a static call and outlives the activity, so
		// it is reset here and cannot carry into the next test.
		Radio175425_PlaylistManager.setLoadedPlaylist(null);
	}

	/** Launches the screen as from the notification, so nothing auto-plays, until it lists its stations. */
	private Radio175425 launch()
	{
		// Ready as soon as both stations are listed; unlike the other manager screens, this launch
		// does not wait for the SAVED status.
		return s.launchFromNotification(s::listsBothStations);
	}

	/** The view's text, or null while it is hidden. */
	private static String shownText(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		// Returns null for both GONE and INVISIBLE, so a hidden status view passes assertNull.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void launcherOpensTheScreenWhichPlaysItsFirstStationAndUpReturns()
	{
		// Launcher entry 2; the wait needs both the list and playback, since a launcher start
		// plays the first station.
		Radio175425 screen = s.launch(s.openFromLauncher(2), () -> s.listsBothStations() && s.audio.isPlaying());
		assertEquals(screen.getString(R.string.Radio175425_activity_title), screen.getTitle());
		assertEquals(STATION_ONE_STREAM, s.audio.getCurrentItem().uri);

		Intent up = s.assertUpReturnsToTheLauncher();
		// The Up intent must also carry FLAG_ACTIVITY_CLEAR_TOP, checked by masking its flags.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void listsItsExpandedStationsAndPlayPauseStopDriveTheServiceAndButtons()
	{
		launch();
		s.assertListsBothStations();

		s.assertPlayPlaysStationOne();
		s.assertPauseBringsBackPlay();
		s.assertStopBringsBackPlayAndNoTrack();
	}

	@Test
	public void rowTapPlaysThatStation()
	{
		launch();
		s.assertRowTapPlaysStationTwo();
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation() throws Exception
	{
		launch();
		// One real listener on station one, so the figures come from the server's own state.
		try (Socket listener = new Socket("localhost", 8000))
		{
			OutputStream out = listener.getOutputStream();
			// A plain HTTP/1.0 request for the stream path, ended by the blank line.
			out.write("GET /stream HTTP/1.0\r\nUser-Agent: test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = listener.getInputStream();
			// Reading a byte blocks until the server answers, so the listener is connected before
			// the lookup starts.
			assertTrue(in.read() > 0);

			// Opened inside the try, while the socket is still open, so the listener count is one
			// during the lookup.
			Dialog info = s.openTrackInfo(0);
			assertEquals("Station One\n\nSong One", shownText(info, R.id.title_text));
			assertEquals(STATUS_ONE, shownText(info, R.id.shoutcast_text));
		}

		// The socket is closed by now, so getting STATUS_ONE again after recreation shows the
		// figures were not looked up anew.
		s.controller.recreate();
		s.waitFor(s::listsBothStations);
		// This flag, carried across the recreation, says the info dialog was open.
		assertTrue(s.activity().showingTrackInfo);
		// Robolectric keeps no managed dialogs across a recreation: shown again as the framework
		// does, the new screen fills the dialog from its saved state.
		s.activity().showDialog(2);
		Dialog restored = ScreenTestSupport.latestDialog();
		assertEquals("Station One\n\nSong One", shownText(restored, R.id.title_text));
		assertEquals(STATUS_ONE, shownText(restored, R.id.shoutcast_text));
	}

	@Test
	public void failedLookupShowsItsMessageOrTheStationAloneAndIsTriedAgainLater() throws Exception
	{
		launch();
		// Checked first, before any lookup has run on this screen.
		s.assertProgressWithNoLookupShowsTheFailureToast();

		s.closeStation(1);
		Dialog failed = s.openTrackInfo(1);
		assertEquals("Station Two", shownText(failed, R.id.title_text));
		// The status view is hidden, so only the station is shown.
		assertNull(shownText(failed, R.id.shoutcast_text));
		failed.dismiss();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it anew.
		s.activity().removeDialog(2);

		// A station that could not be reached is not remembered as a bad one.
		RadioServer back = RadioServer.start(8001, "Station Two", 64, "Song Two", 50);
		try
		{
			// The same row now reaches a server reporting 64 kbps, so the status was fetched again
			// and not taken from a remembered failure.
			assertTrue(shownText(s.openTrackInfo(1), R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		}
		finally
		{
			// Closed in finally, so port 8001 is freed even if the assertion fails.
			back.close();
		}
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175425 screen = launch();
		// Row 0 is played so the menu share has a current station.
		s.playRow(0);
		s.assertMenuShareSends(screen.getString(R.string.listening_to, "Station One") + " " + STATION_ONE_STREAM);
		s.assertRowShareSends(1, screen.getString(R.string.listening_to, "Station Two " + STATION_TWO_STREAM));
	}

	@Test
	public void savedShuffleHoldsForTheLoadedListAndTheIndicatorsCycleTheModes()
	{
		s.saveShuffleOn();
		launch();
		s.assertSavedShuffleLoadsAndTheIndicatorsCycle();
	}

	@Test
	public void menuStoresShuffleAndRepeatAndGoToCurrentTrackSaysThereIsNone()
	{
		launch();
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_all, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS);
		s.assertPlaylistModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		// Shuffle stays on while repeat changes to single, so each mode is stored on its own.
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_single, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ONE_TRACK);

		s.assertGoToCurrentTrackSaysThereIsNone();
	}

	@Test
	public void refreshExpandsAgainAndTheSavedListLoadsBackOnTheNextStart()
	{
		launch();
		assertTrue(s.wasDelivered(MANAGER + "LOAD") && s.wasDelivered(MANAGER + "EXPAND"));
		AudioItem first = s.listedStation(0);
		// Cleared so that only the refresh's deliveries are checked below.
		s.delivered.clear();
		assertTrue(s.clickMenu(R.id.refresh));
		s.waitFor(() -> s.listedStation(0) != first);
		assertTrue(s.wasDelivered(MANAGER + "EXPAND"));

		// The activity is destroyed, and the test waits for SAVED so the file exists before the
		// next start.
		s.controller.pause().stop().destroy();
		s.waitFor(() -> Radio175425_PlaylistManager.getStatus(s.app) == PlaylistStatus.SAVED);
		s.delivered.clear();
		// With the stations gone, the list can only come from the saved file.
		s.closeStation(0);
		s.closeStation(1);
		launch();
		assertTrue(s.wasDelivered(MANAGER + "LOAD"));
		// No EXPAND this time, yet the expanded stream and title are intact, so the list came from
		// the file.
		assertFalse(s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(STATION_ONE_STREAM, s.listedStation(0).uri);
		assertEquals("Station One", s.listedStation(0).title);
	}
}
