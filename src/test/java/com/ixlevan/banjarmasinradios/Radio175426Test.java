/*
 * Drives Radio175426 under Robolectric through ScreenTestSupport, with its two streams listed,
 * played, shared and looked up through the bound audio service. Quiet launches come from the
 * notification, wait only for the service's playlist, and then check that the player is stopped.
 * Track info is opened with context entry 6 on a row and read from the newest dialog. The failure
 * test points row 1 at a local socket that answers with ICY, to show that the bad address is
 * remembered and not fetched again.
 */
package com.ixlevan.banjarmasinradios;

import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_ONE_STREAM;
import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_TWO_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio175426 as the app runs it: its two streams on the stand-in stations, played through the
 * bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175426Test
{
	private ScreenTestSupport<Radio175426> s;

	@Before
	public void setUp() throws Exception
	{
		s = new ScreenTestSupport<Radio175426>(Radio175426.class, R.array.Radio175426_track_files);
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	/** Launches the screen as from the player's notification, so nothing plays by itself. */
	private Radio175426 launchQuietly()
	{
		// Waits only until the service has a playlist, then checks that nothing started playing.
		Radio175426 screen = s.launchFromNotification(() -> s.audio.getPlaylist() != null);
		assertTrue(s.audio.isStopped());
		return screen;
	}

	private static boolean trackInfoShown()
	{
		Dialog dialog = ScreenTestSupport.latestDialog();
		// True only when the newest dialog is showing and has a title_text view, that is, the
		// track-info layout.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private static String dialogText(int id)
	{
		// Always reads the newest dialog, so callers must first wait for the right one.
		return ScreenTestSupport.text(ScreenTestSupport.latestDialog(), id);
	}

	@Test
	public void launcherOpensTheScreenWhichListsAndPlaysItsStationsAndUpReturns()
	{
		// A fresh launch plays the first station.
		s.launch(s.openFromLauncher(3), () -> s.audio.isPlaying());
		assertEquals(2, s.list().getAdapter().getItemCount());
		s.assertRowsShowBothStations();
		assertEquals(STATION_ONE_STREAM, s.audio.getCurrentItem().uri);
		// Besides the row count and rows, the shown track title must name station one.
		assertEquals("Station One", s.trackTitle());

		s.assertUpReturnsToTheLauncher();
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopSwapTheButtons()
	{
		launchQuietly();
		s.assertPlayPlaysStationOne();
		s.assertPauseBringsBackPlay();
		s.assertPlayPlaysStationOne();
		s.assertStopBringsBackPlayAndNoTrack();
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		launchQuietly();
		s.assertRowTapPlaysStationTwo();
	}

	@Test
	public void trackInfoShowsTheServersStatusAndSurvivesARecreation()
	{
		Radio175426 screen = launchQuietly();
		// Context entry 6 on row 1 opens the track info for station two.
		assertTrue(s.clickContextItem(1, 6));
		s.waitFor(() -> trackInfoShown());
		// The status lines are joined with the platform line separator, so the expected text uses
		// it too.
		String lineBreak = System.getProperty("line.separator");
		// Built from the app's own strings with 0 current and peak listeners, a maximum of 50 and
		// a bitrate of 64, as station two reports them.
		String status = screen.getString(R.string.metadata_status_online) + lineBreak
				+ screen.getString(R.string.metadata_current_listeners, 0, 0) + lineBreak
				+ screen.getString(R.string.metadata_peak_listeners, 0) + lineBreak
				+ screen.getString(R.string.metadata_max_listeners, 50) + lineBreak
				+ screen.getString(R.string.metadata_bitrate, 64);
		assertEquals("Station Two" + lineBreak + lineBreak + "Song Two", dialogText(R.id.title_text));
		assertEquals(status, dialogText(R.id.shoutcast_text));

		s.controller.recreate();
		// Robolectric's ShadowActivity keeps the managed dialogs itself and does not restore them,
		// so the framework's re-show of the saved dialog 2 is done here.
		s.activity().showDialog(2);
		assertTrue(trackInfoShown());
		assertEquals(status, dialogText(R.id.shoutcast_text));
		// The description names port 8001, station two's server, so the restored dialog still
		// shows row 1.
		assertEquals("Live from port 8001", dialogText(R.id.description_text));
	}

	@Test
	public void failedLookupsShowTheStationOnlyOrTheFailureMessage() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back with getLocalPort.
		try(ServerSocket icy = new ServerSocket(0))
		{
			// It answers with an audio stream (ICY), as a Shoutcast server does to a player.
			new Thread(() -> {
				try(Socket socket = icy.accept())
				{
					InputStream in = socket.getInputStream();
					// Reads until the blank line that ends the request. end counts matched bytes
					// of CR LF CR LF, expecting CR at even counts and LF at odd ones, and drops to
					// 0 on any other byte; CR, LF, then 'a' goes 1, 2, 0.
					for(int end = 0; end < 4; )
					{
						end = in.read() == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : 0;
					}
					// Only a status line and a blank line, with no status page.
					socket.getOutputStream().write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
				catch(IOException e)
				{
					// The test fails on what the screen shows instead.
				}
			}).start();
			launchQuietly();
			((PlaylistAdapter) s.list().getAdapter()).getItem(1).uri = "http://localhost:" + icy.getLocalPort() + "/stream";
			assertTrue(s.clickContextItem(1, 6));
			s.waitFor(() -> trackInfoShown());
			assertEquals("Station Two", dialogText(R.id.title_text));
			// The status view is GONE, not just invisible.
			assertEquals(View.GONE, ScreenTestSupport.latestDialog().findViewById(R.id.shoutcast_text).getVisibility());

			// The bad address is remembered: the next lookup shows the station at once, unfetched.
			ScreenTestSupport.latestDialog().dismiss();
			assertTrue(s.clickContextItem(1, 6));
			// Running the main looper's queued work once is enough here, with no wait for
			// background work.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(trackInfoShown());
			assertEquals("Station Two", dialogText(R.id.title_text));

			// The progress dialog with no lookup pending shows the failure message.
			s.assertProgressWithNoLookupShowsTheFailureToast();
		}
	}

	@Test
	public void shareFromTheMenuAndTheRowSendsTheStation()
	{
		// Launched fresh and playing, so the menu share has a current station.
		s.launch(null, () -> s.audio.isPlaying());
		// The expected texts are written out in full here, not built from listening_to.
		s.assertMenuShareSends("Listening to Station One " + STATION_ONE_STREAM);
		s.assertRowShareSends(1, "Listening to Station Two " + STATION_TWO_STREAM);
	}

	@Test
	public void freshLaunchLeavesTheStationThatPlaysAlone()
	{
		launchQuietly();
		s.assertFreshLaunchLeavesThePlayingStationAlone();
	}

	@Test
	public void savedShuffleHoldsForTheLoadedListAndTheIndicatorsCycleTheModes()
	{
		s.saveShuffleOn();
		launchQuietly();
		s.assertSavedShuffleLoadsAndTheIndicatorsCycle();
	}

	@Test
	public void shuffleAndRepeatAreStoredAndGoToCurrentTrackAnswers()
	{
		s.launch(null, () -> s.audio.isPlaying());
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_all, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ALL_TRACKS);
		s.assertPlaylistModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);

		s.assertGoToCurrentTrackSaysThereIsNone();
	}
}
