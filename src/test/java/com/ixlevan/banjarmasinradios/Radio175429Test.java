/*
 * Drives Radio175429 under Robolectric through ScreenTestSupport. launch waits until both stations
 * are listed and the service has a playlist; without an argument it uses the notification intent,
 * so nothing plays by itself. The failure test puts a socket on station two's port 8001 that
 * answers like a Shoutcast stream. It counts requests in an AtomicInteger shared with the accept
 * thread, and checks that the screen stores the address in lastBadHtml and does not ask it again.
 */
package com.ixlevan.banjarmasinradios;

import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_ONE_STREAM;
import static com.ixlevan.banjarmasinradios.ScreenTestSupport.STATION_TWO_STREAM;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Radio175429 as the app runs it: its two direct streams (not expandable, so no manager and no
 * refresh) on the stand-in stations, played through the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175429Test
{
	private ScreenTestSupport<Radio175429> s;

	@Before
	public void setUp() throws Exception
	{
		s = new ScreenTestSupport<Radio175429>(Radio175429.class, R.array.Radio175429_track_files);
	}

	@After
	public void tearDown()
	{
		s.close();
	}

	/** Launches the screen until it is bound and lists its stations. */
	private Radio175429 launch(Intent intent)
	{
		return s.launch(intent, () -> s.listsBothStations() && s.audio.getPlaylist() != null);
	}

	/** From the notification, so nothing auto-plays. */
	private Radio175429 launch()
	{
		return launch(s.notificationIntent());
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsStationsPlaysTheFirstAndUpReturns()
	{
		// Launcher entry 6; the rows are checked before playback is awaited.
		Radio175429 screen = launch(s.openFromLauncher(6));
		assertEquals(screen.getString(R.string.Radio175429_activity_title), screen.getTitle());
		s.assertRowsShowBothStations();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(STATION_ONE_STREAM, s.audio.getCurrentItem().uri);

		s.assertUpReturnsToTheLauncher();
	}

	@Test
	public void playPauseStopAndARowTapDriveTheServiceAndTheControls()
	{
		launch();
		s.assertPlayPlaysStationOne();
		s.assertPauseBringsBackPlay();
		s.assertStopBringsBackPlayAndNoTrack();
		s.assertRowTapPlaysStationTwo();
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		Dialog dialog = s.openStationOneInfo();
		// Station one's description names port 8000, its server.
		assertEquals("Live from port 8000", ScreenTestSupport.text(dialog, R.id.description_text));
		s.assertStationOneInfoShownAgainAfterRecreation(dialog);
	}

	@Test
	public void aFailedLookupShowsTheTitleAloneAndAStatuslessStreamIsNotAskedAgain() throws Exception
	{
		launch();
		// Station Two's port answers like a Shoutcast stream, not with its status page.
		s.closeStation(1);
		// Shared with the accept thread; it counts connections, so the test can tell whether the
		// second open reached the port.
		AtomicInteger requests = new AtomicInteger();
		try (ServerSocket server = new ServerSocket(8001))
		{
			new Thread(() -> {
				// Serves connections until accept throws, which happens once the ServerSocket
				// closes at the end of the try; the thread then returns.
				while (true)
				{
					try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream())
					{
						requests.incrementAndGet();
						// Reads one chunk of the request before answering, whatever amount
						// arrived.
						socket.getInputStream().read(new byte[1024]);
						// An ICY status line and an icy-name header, then the blank line, with no
						// status page.
						out.write("ICY 200 OK\r\nicy-name: Station Two\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					}
					catch (Exception e)
					{
						return;
					}
				}
			}).start();

			Dialog dialog = s.openTrackInfo(1);
			ScreenTestSupport.assertStationTwoShownWithoutStatus(dialog);
			// No lookup task is left after the failure.
			assertNull(s.activity().trackInfoTask);
			// The stored bad address is station two's stream.
			assertEquals(STATION_TWO_STREAM, s.activity().lastBadHtml);

			dialog.dismiss();
			s.openTrackInfo(1);
			// Still one connection after the second open, so the remembered address was not
			// fetched again.
			assertEquals(1, requests.get());
		}

		// The progress dialog shown again with no lookup pending.
		s.assertProgressWithNoLookupShowsTheFailureToast();
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175429 screen = launch();
		// Here the menu share formats name and address in one argument, as the row share does.
		s.assertMenuShareSends(screen.getString(R.string.listening_to, "Station One " + STATION_ONE_STREAM));
		s.assertRowShareSends(1, screen.getString(R.string.listening_to, "Station Two " + STATION_TWO_STREAM));
	}

	@Test
	public void freshLaunchLeavesTheStationThatPlaysAlone()
	{
		launch();
		s.assertFreshLaunchLeavesThePlayingStationAlone();
	}

	@Test
	public void savedShuffleHoldsForTheLoadedListAndTheIndicatorsCycleTheModes()
	{
		s.saveShuffleOn();
		launch();
		s.assertSavedShuffleLoadsAndTheIndicatorsCycle();
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStoredAndGoToCurrentTrackSaysNoTrack()
	{
		launch();
		// Shuffle on with repeat single, both checked on the service's playlist below.
		s.pickModesAndAssertStored(R.id.shuffle_mode_on, R.id.repeat_mode_single, Playlist.ShuffleMode.SHUFFLE,
				Playlist.RepeatMode.ONE_TRACK);
		s.assertPlaylistModes(Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK);

		s.assertGoToCurrentTrackSaysThereIsNone();
	}
}
