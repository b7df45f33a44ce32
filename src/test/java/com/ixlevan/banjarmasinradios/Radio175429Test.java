package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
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

/** Radio175429 joined into the app: its stations on the stand-in server, played by the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class Radio175429Test
{
	private static final String S = "com.ixlevan.banjarmasinradios.";
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final int PREPARE_MS = 100;

	private final Application app = RuntimeEnvironment.getApplication();
	private RadioServer station;
	private ServiceController<AudioService> serviceController;
	private AudioService service;
	private ActivityController<Radio175429> controller;

	@Before
	public void setUp() throws Exception
	{
		// Station Two's port is only looked up by the failure test, which serves it itself.
		station = RadioServer.start(8000, "Station One", 128, "Song One", 100);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(60000, PREPARE_MS));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(60000, PREPARE_MS));
		serviceController = Robolectric.buildService(AudioService.class).create();
		service = serviceController.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				service.onBind(null));
	}

	@After
	public void tearDown()
	{
		station.close();
		// LocalBroadcastManager outlives the test, so the screen's receivers are unregistered.
		if (controller != null)
		{
			controller.pause().stop().destroy();
		}
		serviceController.destroy();
	}

	private Radio175429 open(Intent intent)
	{
		controller = Robolectric.buildActivity(Radio175429.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	/** "fromNotification" keeps track 0 from starting on its own. */
	private Radio175429 open()
	{
		return open(new Intent(app, Radio175429.class).putExtra("fromNotification", true));
	}

	/** Hands the intents the screen started to the service, as the system would, then runs the main looper. */
	private void deliver()
	{
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null)
		{
			if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
			{
				service.onStartCommand(intent, 0, 1);
			}
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARE_MS));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static View row(Radio175429 activity, int position)
	{
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		return recycler.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses a row and picks the context menu entry with that title. */
	private static void contextItem(Radio175429 activity, int position, int title)
	{
		assertTrue(row(activity, position).performLongClick());
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++)
		{
			if (activity.getString(title).equals(String.valueOf(items.getItemAtPosition(i))))
			{
				items.performItemClick(null, i, i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no context entry " + activity.getString(title));
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView) dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private static boolean infoShowing()
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsStationsAndUpReturns()
	{
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 6, 6);
		Radio175429 activity = open(shadowOf(launcher).getNextStartedActivity());
		// A fresh launch starts the first station.
		deliver();
		assertEquals(ONE, service.getCurrentItem().uri);

		assertEquals("Radio 175429", activity.getTitle().toString());
		RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(2, recycler.getAdapter().getItemCount());
		assertEquals("Station One", ((TextView) row(activity, 0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Station Two", ((TextView) row(activity, 1).findViewById(android.R.id.text1)).getText().toString());

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playPauseStopAndARowTapDriveTheServiceAndTheControls()
	{
		Radio175429 activity = open();
		View play = activity.findViewById(R.id.play);
		View pause = activity.findViewById(R.id.pause);
		TextView title = (TextView) activity.findViewById(R.id.track_title);

		play.performClick();
		deliver();
		assertEquals(ONE, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		assertEquals("Station One", title.getText().toString());
		assertEquals(View.GONE, play.getVisibility());
		assertEquals(View.VISIBLE, pause.getVisibility());

		pause.performClick();
		deliver();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, play.getVisibility());
		assertEquals(View.GONE, pause.getVisibility());

		activity.findViewById(R.id.stop).performClick();
		deliver();
		assertTrue(service.isStopped());
		assertEquals("No track", title.getText().toString());
		assertEquals(View.VISIBLE, play.getVisibility());

		row(activity, 1).performClick();
		deliver();
		assertEquals(TWO, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		assertEquals("Station Two", title.getText().toString());
	}

	@Test
	public void trackInfoShowsTheServersStatusAndSurvivesRecreation() throws Exception
	{
		Radio175429 activity = open();
		contextItem(activity, 0, R.string.audio_context_menu_track_info);
		waitFor(Radio175429Test::infoShowing);

		String status = "Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 100\nBitrate: 128 kbps";
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Station One\n\nSong One", text(dialog, R.id.title_text));
		assertEquals(status, text(dialog, R.id.shoutcast_text));
		assertEquals("Live from port 8000", text(dialog, R.id.description_text));

		controller.recreate();
		// The system shows a managed dialog again through onCreateDialog and onPrepareDialog, as
		// showDialog does; Robolectric's managed dialogs are not kept across a recreation.
		controller.get().showDialog(2);
		dialog = ShadowDialog.getLatestDialog();
		assertEquals(controller.get(), dialog.getOwnerActivity());
		assertTrue(dialog.isShowing());
		assertEquals("Station One\n\nSong One", text(dialog, R.id.title_text));
		assertEquals(status, text(dialog, R.id.shoutcast_text));
	}

	@Test
	public void aFailedLookupShowsTheStationAloneAndIsNotAskedAgain() throws Exception
	{
		// Station Two's port answers like a Shoutcast stream, not with its status page.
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

			Radio175429 activity = open();
			contextItem(activity, 1, R.string.audio_context_menu_track_info);
			waitFor(Radio175429Test::infoShowing);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Station Two", text(dialog, R.id.title_text));
			assertNull(text(dialog, R.id.shoutcast_text));
			assertEquals("Live from port 8001", text(dialog, R.id.description_text));
			assertEquals(TWO, activity.lastBadHtml);

			// The same stream is not asked again: its info opens at once.
			dialog.dismiss();
			contextItem(activity, 1, R.string.audio_context_menu_track_info);
			assertTrue(infoShowing());
			assertEquals(1, requests.get());
		}
	}

	@Test
	public void shareFromTheMenuAndARowSendsTheStation()
	{
		Radio175429 activity = open();
		shadowOf(activity).clickMenuItem(R.id.share);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station One " + ONE, sent.getStringExtra(Intent.EXTRA_TEXT));

		contextItem(activity, 1, R.string.audio_context_menu_share);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("Listening to Station Two " + TWO, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuStoresShuffleAndRepeatAndGotoCurrentTrackSaysSo()
	{
		Radio175429 activity = open();
		SharedPreferences modes = app.getSharedPreferences(S + "AudioActivity", 0);

		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}
}
