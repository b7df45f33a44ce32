package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

/**
 * Radio175426 as the app joins it: its two stations on the stand-in server (ports 8000, 8001),
 * AudioService bound for real and fed the intents the screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175426Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<RadioServer> stations = new ArrayList<RadioServer>();
	private ServiceController<AudioService> service;
	private AudioService audio;
	private ActivityController<Radio175426> controller;

	@Before
	public void setUp() throws IOException
	{
		stations.add(RadioServer.start(8000, "Station One", 128, "Song One", 100));
		stations.add(RadioServer.start(8001, "Station Two", 64, "Song Two", 50));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		service = Robolectric.buildService(AudioService.class).create();
		audio = service.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
	}

	@After
	public void tearDown()
	{
		try
		{
			// The screen's receivers must leave LocalBroadcastManager, which outlives the test.
			if(controller != null)
			{
				controller.pause().stop().destroy();
			}
			service.destroy();
		}
		finally
		{
			for(RadioServer station : stations)
			{
				station.close();
			}
		}
	}

	@Test
	public void launcherOpensTheScreenWhichListsAndPlaysItsStationsAndUpReturns()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		screens.performItemClick(null, 3, 3);
		Radio175426 screen = launch(shadowOf(main).getNextStartedActivity());
		// A fresh launch plays the first station.
		waitFor(() -> audio.isPlaying());

		assertEquals(2, screen.recyclerView.getAdapter().getItemCount());
		assertEquals("Station One", rowText(0));
		assertEquals("Station Two", rowText(1));
		assertEquals(ONE, audio.getCurrentItem().uri);
		assertEquals("Station One", titleText());

		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopSwapTheButtons()
	{
		Radio175426 screen = launchQuietly();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);

		play.performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals("Station One", titleText());
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());

		pause.performClick();
		waitFor(() -> audio.isPaused());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		play.performClick();
		waitFor(() -> audio.isPlaying());
		screen.findViewById(R.id.stop).performClick();
		waitFor(() -> audio.isStopped());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(screen.getString(R.string.no_track), titleText());
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		launchQuietly();
		row(1).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals(TWO, audio.getCurrentItem().uri);
		assertEquals("Station Two", titleText());
	}

	@Test
	public void trackInfoShowsTheServersStatusAndSurvivesARecreation()
	{
		Radio175426 screen = launchQuietly();
		selectContextEntry(1, 6);
		waitFor(() -> trackInfoShown());
		String lineBreak = System.getProperty("line.separator");
		String status = screen.getString(R.string.metadata_status_online) + lineBreak
				+ screen.getString(R.string.metadata_current_listeners, 0, 0) + lineBreak
				+ screen.getString(R.string.metadata_peak_listeners, 0) + lineBreak
				+ screen.getString(R.string.metadata_max_listeners, 50) + lineBreak
				+ screen.getString(R.string.metadata_bitrate, 64);
		assertEquals("Station Two" + lineBreak + lineBreak + "Song Two", dialogText(R.id.title_text));
		assertEquals(status, dialogText(R.id.shoutcast_text));

		controller.recreate();
		// Robolectric's ShadowActivity keeps the managed dialogs itself and does not restore them,
		// so the framework's re-show of the saved dialog 2 is done here.
		controller.get().showDialog(2);
		assertTrue(trackInfoShown());
		assertEquals(status, dialogText(R.id.shoutcast_text));
		assertEquals("Live from port 8001", dialogText(R.id.description_text));
	}

	@Test
	public void failedLookupShowsTheStationOnlyAndIsNotRepeated() throws Exception
	{
		// Station Two's server answers with an audio stream (ICY), not its status page.
		stations.get(1).close();
		try(ServerSocket icy = new ServerSocket(8001))
		{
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
			launchQuietly();
			selectContextEntry(1, 6);
			waitFor(() -> trackInfoShown());
			assertEquals("Station Two", dialogText(R.id.title_text));
			assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

			// The bad address is remembered: the next lookup shows the station at once, unfetched.
			ShadowDialog.getLatestDialog().dismiss();
			selectContextEntry(1, 6);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(trackInfoShown());
			assertEquals("Station Two", dialogText(R.id.title_text));
		}
	}

	@Test
	public void shareFromTheMenuAndTheRowSendsTheStation()
	{
		Radio175426 screen = launch(null);
		waitFor(() -> audio.isPlaying());

		assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
		assertEquals("Listening to Station One " + ONE, sentText(screen));
		selectContextEntry(1, 4);
		assertEquals("Listening to Station Two " + TWO, sentText(screen));
	}

	@Test
	public void shuffleAndRepeatAreStoredAndGoToCurrentTrackAnswers()
	{
		Radio175426 screen = launch(null);
		waitFor(() -> audio.isPlaying());

		shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	private SharedPreferences modes()
	{
		return app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", 0);
	}

	private Radio175426 launch(Intent intent)
	{
		controller = Robolectric.buildActivity(Radio175426.class, intent).setup();
		waitFor(() -> audio.getPlaylist() != null);
		return controller.get();
	}

	// Opened as from the player's notification, so nothing starts playing by itself.
	private Radio175426 launchQuietly()
	{
		Radio175426 screen = launch(new Intent(app, Radio175426.class).putExtra("fromNotification", true));
		assertTrue(audio.isStopped());
		return screen;
	}

	/**
	 * Delivers the service intents the screen started to AudioService and runs the main looper,
	 * until the condition holds (at most 20 s).
	 */
	private void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean())
		{
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			Intent intent;
			while((intent = shadowOf(app).getNextStartedService()) != null)
			{
				assertEquals(AudioService.class.getName(), intent.getComponent().getClassName());
				audio.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private View row(int position)
	{
		waitFor(() -> controller.get().layoutManager.findViewByPosition(position) != null);
		return controller.get().layoutManager.findViewByPosition(position);
	}

	private String rowText(int position)
	{
		return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
	}

	private String titleText()
	{
		return ((TextView) controller.get().findViewById(R.id.track_title)).getText().toString();
	}

	// Opens the row's context menu, as a long press does, and selects the entry of the group.
	private void selectContextEntry(int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if(item.getGroupId() == group)
			{
				assertTrue(controller.get().onContextItemSelected(item));
				return;
			}
		}
		throw new AssertionError("no context entry in group " + group);
	}

	private static boolean trackInfoShown()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	private static String dialogText(int id)
	{
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	private static String sentText(Radio175426 screen)
	{
		Intent sent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}
}
