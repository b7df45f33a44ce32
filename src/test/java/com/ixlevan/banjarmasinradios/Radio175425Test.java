package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final String MANAGER = "com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.";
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
		Radio175425_PlaylistManager.setLoadedPlaylist(null);
	}

	private boolean listed()
	{
		return s.list().getAdapter() != null && s.list().getAdapter().getItemCount() == 2;
	}

	/** Launches the screen as from the notification, so nothing auto-plays, until it lists its stations. */
	private Radio175425 launch()
	{
		return s.launch(new Intent(s.app, Radio175425.class).putExtra("fromNotification", true), this::listed);
	}

	private AudioItem row(int position)
	{
		return ((PlaylistAdapter) s.list().getAdapter()).getItem(position);
	}

	private String text(int id)
	{
		return ((TextView) s.activity().findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private String sharedText()
	{
		Intent share = shadowOf(s.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherOpensTheScreenWhichPlaysItsFirstStationAndUpReturns()
	{
		Radio175425 screen = s.launch(s.openFromLauncher(2), () -> listed() && s.audio.isPlaying());
		assertEquals(screen.getString(R.string.Radio175425_activity_title), screen.getTitle());
		assertEquals(ONE, s.audio.getCurrentItem().uri);

		assertTrue(s.clickMenu(android.R.id.home));
		Intent up = shadowOf(s.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void listsItsExpandedStationsAndPlayPauseStopDriveTheServiceAndButtons()
	{
		launch();
		assertEquals(ONE, row(0).uri);
		assertEquals("Station One", row(0).title);
		assertEquals(TWO, row(1).uri);
		assertEquals("Station Two", row(1).title);

		View play = s.activity().findViewById(R.id.play);
		View pause = s.activity().findViewById(R.id.pause);
		play.performClick();
		s.waitFor(() -> s.audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(ONE, s.audio.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals("Station One", text(R.id.track_title));

		pause.performClick();
		s.waitFor(() -> s.audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());

		s.activity().findViewById(R.id.stop).performClick();
		s.waitFor(() -> s.audio.isStopped());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());
	}

	@Test
	public void rowTapPlaysThatStation()
	{
		launch();
		s.row(1).performClick();
		s.waitFor(() -> s.audio.isPlaying() && "Station Two".equals(text(R.id.track_title)));
		assertEquals(TWO, s.audio.getCurrentItem().uri);
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation() throws Exception
	{
		launch();
		// One real listener on station one, so the figures come from the server's own state.
		try (Socket listener = new Socket("localhost", 8000))
		{
			OutputStream out = listener.getOutputStream();
			out.write("GET /stream HTTP/1.0\r\nUser-Agent: test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = listener.getInputStream();
			assertTrue(in.read() > 0);

			Dialog info = s.openTrackInfo(0);
			assertEquals("Station One\n\nSong One", text(info, R.id.title_text));
			assertEquals(STATUS_ONE, text(info, R.id.shoutcast_text));
		}

		s.controller.recreate();
		s.waitFor(this::listed);
		assertTrue(s.activity().showingTrackInfo);
		// Robolectric keeps no managed dialogs across a recreation: shown again as the framework
		// does, the new screen fills the dialog from its saved state.
		s.activity().showDialog(2);
		Dialog restored = ScreenTestSupport.latestDialog();
		assertEquals("Station One\n\nSong One", text(restored, R.id.title_text));
		assertEquals(STATUS_ONE, text(restored, R.id.shoutcast_text));
	}

	@Test
	public void failedLookupShowsItsMessageOrTheStationAloneAndIsTriedAgainLater() throws Exception
	{
		launch();
		s.activity().showDialog(3);
		s.waitFor(() -> ScreenTestSupport.latestToast() != null);
		assertEquals(s.activity().getString(R.string.unable_to_get_track_info), ScreenTestSupport.latestToast());

		s.closeStation(1);
		Dialog failed = s.openTrackInfo(1);
		assertEquals("Station Two", text(failed, R.id.title_text));
		assertNull(text(failed, R.id.shoutcast_text));
		failed.dismiss();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it anew.
		s.activity().removeDialog(2);

		// A station that could not be reached is not remembered as a bad one.
		RadioServer back = RadioServer.start(8001, "Station Two", 64, "Song Two", 50);
		try
		{
			assertTrue(text(s.openTrackInfo(1), R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
		}
		finally
		{
			back.close();
		}
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		launch();
		s.row(0).performClick();
		s.waitFor(() -> s.audio.isPlaying());
		assertTrue(s.clickMenu(R.id.share));
		assertEquals(s.activity().getString(R.string.listening_to, "Station One") + " " + ONE, sharedText());

		assertTrue(s.clickContextItem(1, 4));
		assertEquals(s.activity().getString(R.string.listening_to, "Station Two " + TWO), sharedText());
	}

	@Test
	public void menuStoresShuffleAndRepeatAndGoToCurrentTrackSaysThereIsNone()
	{
		launch();
		SharedPreferences prefs = s.app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity",
				Context.MODE_PRIVATE);
		s.clickMenu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audio.getPlaylist().shuffleMode);
		assertTrue(s.clickMenu(R.id.repeat_mode_all));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audio.getPlaylist().repeatMode);
		assertTrue(s.clickMenu(R.id.repeat_mode_single));
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		assertTrue(s.clickMenu(R.id.goto_current_track));
		assertEquals(s.activity().getString(R.string.no_current_track), ScreenTestSupport.latestToast());
	}

	@Test
	public void refreshExpandsAgainAndTheSavedListLoadsBackOnTheNextStart()
	{
		launch();
		assertTrue(s.wasDelivered(MANAGER + "LOAD") && s.wasDelivered(MANAGER + "EXPAND"));
		AudioItem first = row(0);
		s.delivered.clear();
		assertTrue(s.clickMenu(R.id.refresh));
		s.waitFor(() -> row(0) != first);
		assertTrue(s.wasDelivered(MANAGER + "EXPAND"));

		s.controller.pause().stop().destroy();
		s.waitFor(() -> Radio175425_PlaylistManager.getStatus(s.app) == PlaylistStatus.SAVED);
		s.delivered.clear();
		// With the stations gone, the list can only come from the saved file.
		s.closeStation(0);
		s.closeStation(1);
		launch();
		assertTrue(s.wasDelivered(MANAGER + "LOAD"));
		assertFalse(s.wasDelivered(MANAGER + "EXPAND"));
		assertEquals(ONE, row(0).uri);
		assertEquals("Station One", row(0).title);
	}
}
