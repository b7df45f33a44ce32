package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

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
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";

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
		return s.launch(intent, () -> s.list().getAdapter() != null && s.list().getAdapter().getItemCount() == 2
				&& s.audio.getPlaylist() != null);
	}

	/** From the notification, so nothing auto-plays. */
	private Radio175429 launch()
	{
		return launch(new Intent(s.app, Radio175429.class).putExtra("fromNotification", true));
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private String sharedText()
	{
		Intent share = shadowOf(s.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsStationsPlaysTheFirstAndUpReturns()
	{
		Radio175429 screen = launch(s.openFromLauncher(6));
		assertEquals(screen.getString(R.string.Radio175429_activity_title), screen.getTitle());
		assertEquals("Station One", ((TextView) s.row(0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Station Two", ((TextView) s.row(1).findViewById(android.R.id.text1)).getText().toString());
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(ONE, s.audio.getCurrentItem().uri);

		assertTrue(s.clickMenu(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(s.app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playPauseStopAndARowTapDriveTheServiceAndTheControls()
	{
		Radio175429 screen = launch();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);
		TextView title = (TextView) screen.findViewById(R.id.track_title);
		play.performClick();
		s.waitFor(() -> s.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(ONE, s.audio.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals("Station One", title.getText().toString());

		pause.performClick();
		s.waitFor(() -> s.audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());

		screen.findViewById(R.id.stop).performClick();
		s.waitFor(() -> s.audio.isStopped());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(screen.getString(R.string.no_track), title.getText().toString());

		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertEquals(TWO, s.audio.getCurrentItem().uri);
		assertEquals("Station Two", title.getText().toString());
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		Dialog dialog = s.openTrackInfo(0);
		ScreenTestSupport.assertStationOneInfo(dialog);
		assertEquals("Live from port 8000", text(dialog, R.id.description_text));

		// Robolectric's showDialog keeps no managed dialogs, so nothing is restored: dialog 2 is
		// shown again here as the framework restores it, from the new instance's saved fields.
		s.controller.recreate();
		s.activity().showDialog(2);
		assertNotSame(dialog, ScreenTestSupport.latestDialog());
		ScreenTestSupport.assertStationOneInfo(ScreenTestSupport.latestDialog());
	}

	@Test
	public void aFailedLookupShowsTheTitleAloneAndAStatuslessStreamIsNotAskedAgain() throws Exception
	{
		launch();
		// Station Two's port answers like a Shoutcast stream, not with its status page.
		s.closeStation(1);
		AtomicInteger requests = new AtomicInteger();
		try (ServerSocket server = new ServerSocket(8001))
		{
			new Thread(() -> {
				while (true)
				{
					try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream())
					{
						requests.incrementAndGet();
						socket.getInputStream().read(new byte[1024]);
						out.write("ICY 200 OK\r\nicy-name: Station Two\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					}
					catch (Exception e)
					{
						return;
					}
				}
			}).start();

			Dialog dialog = s.openTrackInfo(1);
			assertEquals("Station Two", text(dialog, R.id.title_text));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			assertEquals("Live from port 8001", text(dialog, R.id.description_text));
			assertNull(s.activity().trackInfoTask);
			assertEquals(TWO, s.activity().lastBadHtml);

			dialog.dismiss();
			s.openTrackInfo(1);
			assertEquals(1, requests.get());
		}

		// The progress dialog shown again with no lookup pending.
		s.activity().showDialog(3);
		s.waitFor(() -> ScreenTestSupport.latestToast() != null);
		assertEquals(s.activity().getString(R.string.unable_to_get_track_info), ScreenTestSupport.latestToast());
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175429 screen = launch();
		assertTrue(s.clickMenu(R.id.share));
		assertEquals(screen.getString(R.string.listening_to, "Station One " + ONE), sharedText());

		assertTrue(s.clickContextItem(1, 4));
		assertEquals(screen.getString(R.string.listening_to, "Station Two " + TWO), sharedText());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStoredAndGoToCurrentTrackSaysNoTrack()
	{
		Radio175429 screen = launch();
		SharedPreferences prefs = s.app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity",
				Context.MODE_PRIVATE);
		s.clickMenu(R.id.shuffle_mode_on);
		assertTrue(s.clickMenu(R.id.repeat_mode_single));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audio.getPlaylist().repeatMode);

		assertTrue(s.clickMenu(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ScreenTestSupport.latestToast());
	}
}
