package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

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
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";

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
		Radio175426 screen = s.launch(new Intent(s.app, Radio175426.class).putExtra("fromNotification", true),
				() -> s.audio.getPlaylist() != null);
		assertTrue(s.audio.isStopped());
		return screen;
	}

	private static String text(View view)
	{
		return ((TextView) view).getText().toString();
	}

	private String title()
	{
		return text(s.activity().findViewById(R.id.track_title));
	}

	private static boolean trackInfoShown()
	{
		Dialog dialog = ScreenTestSupport.latestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private static String dialogText(int id)
	{
		return text(ScreenTestSupport.latestDialog().findViewById(id));
	}

	private String sharedText()
	{
		Intent share = shadowOf(s.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherOpensTheScreenWhichListsAndPlaysItsStationsAndUpReturns()
	{
		// A fresh launch plays the first station.
		Radio175426 screen = s.launch(s.openFromLauncher(3), () -> s.audio.isPlaying());
		assertEquals(2, s.list().getAdapter().getItemCount());
		assertEquals("Station One", text(s.row(0).findViewById(android.R.id.text1)));
		assertEquals("Station Two", text(s.row(1).findViewById(android.R.id.text1)));
		assertEquals(ONE, s.audio.getCurrentItem().uri);
		assertEquals("Station One", title());

		assertTrue(s.clickMenu(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(s.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopSwapTheButtons()
	{
		Radio175426 screen = launchQuietly();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);

		play.performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals("Station One", title());
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());

		pause.performClick();
		s.waitFor(() -> s.audio.isPaused());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		play.performClick();
		s.waitFor(() -> s.audio.isPlaying());
		screen.findViewById(R.id.stop).performClick();
		s.waitFor(() -> s.audio.isStopped());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(screen.getString(R.string.no_track), title());
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		launchQuietly();
		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(TWO, s.audio.getCurrentItem().uri);
		assertEquals("Station Two", title());
	}

	@Test
	public void trackInfoShowsTheServersStatusAndSurvivesARecreation()
	{
		Radio175426 screen = launchQuietly();
		assertTrue(s.clickContextItem(1, 6));
		s.waitFor(() -> trackInfoShown());
		String lineBreak = System.getProperty("line.separator");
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
		assertEquals("Live from port 8001", dialogText(R.id.description_text));
	}

	@Test
	public void failedLookupsShowTheStationOnlyOrTheFailureMessage() throws Exception
	{
		try(ServerSocket icy = new ServerSocket(0))
		{
			// It answers with an audio stream (ICY), as a Shoutcast server does to a player.
			new Thread(() -> {
				try(Socket socket = icy.accept())
				{
					InputStream in = socket.getInputStream();
					for(int end = 0; end < 4; )
					{
						end = in.read() == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : 0;
					}
					socket.getOutputStream().write("ICY 200 OK\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				}
				catch(IOException e)
				{
					// The test fails on what the screen shows instead.
				}
			}).start();
			Radio175426 screen = launchQuietly();
			((PlaylistAdapter) s.list().getAdapter()).getItem(1).uri = "http://localhost:" + icy.getLocalPort() + "/stream";
			assertTrue(s.clickContextItem(1, 6));
			s.waitFor(() -> trackInfoShown());
			assertEquals("Station Two", dialogText(R.id.title_text));
			assertEquals(View.GONE, ScreenTestSupport.latestDialog().findViewById(R.id.shoutcast_text).getVisibility());

			// The bad address is remembered: the next lookup shows the station at once, unfetched.
			ScreenTestSupport.latestDialog().dismiss();
			assertTrue(s.clickContextItem(1, 6));
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(trackInfoShown());
			assertEquals("Station Two", dialogText(R.id.title_text));

			// The progress dialog with no lookup pending shows the failure message.
			screen.showDialog(3);
			s.waitFor(() -> ScreenTestSupport.latestToast() != null);
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ScreenTestSupport.latestToast());
		}
	}

	@Test
	public void shareFromTheMenuAndTheRowSendsTheStation()
	{
		s.launch(null, () -> s.audio.isPlaying());
		assertTrue(s.clickMenu(R.id.share));
		assertEquals("Listening to Station One " + ONE, sharedText());
		assertTrue(s.clickContextItem(1, 4));
		assertEquals("Listening to Station Two " + TWO, sharedText());
	}

	@Test
	public void shuffleAndRepeatAreStoredAndGoToCurrentTrackAnswers()
	{
		Radio175426 screen = s.launch(null, () -> s.audio.isPlaying());
		SharedPreferences prefs = s.app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity",
				Context.MODE_PRIVATE);
		s.clickMenu(R.id.shuffle_mode_on);
		assertTrue(s.clickMenu(R.id.repeat_mode_all));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getPlaylist().repeatMode);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));

		assertTrue(s.clickMenu(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ScreenTestSupport.latestToast());
	}
}
