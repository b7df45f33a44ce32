package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
 * Radio175425 as the app joins it: its pls and m3u stations expanded by its manager from the
 * stand-in servers on ports 8000 and 8001, AudioService bound, and every service intent the screen
 * starts delivered to the real service.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175425Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final String STATUS_ONE = "Station online\nListeners: 1 (1 unique)\nPeak listeners: 1\n"
			+ "Maximum listeners: 100\nBitrate: 128 kbps";
	private static final String ACTION = "com.ixlevan.banjarmasinradios.Radio175425.PlaylistManager.action.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final RadioServer[] stations = new RadioServer[2];
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/** The requests delivered to the screen's playlist manager, in order. */
	private final List<String> delivered = new ArrayList<>();
	private AudioService audio;
	private ActivityController<Radio175425> controller;

	@Before
	public void setUp() throws Exception
	{
		stations[0] = RadioServer.start(8000, "Station One", 128, "Song One", 100);
		stations[1] = RadioServer.start(8001, "Station Two", 64, "Song Two", 50);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		audio = (AudioService) service(AudioService.class.getName());
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
	}

	@After
	public void tearDown()
	{
		try
		{
			if (controller != null)
			{
				controller.pause().stop().destroy();
			}
			for (ServiceController<? extends Service> service : services.values())
			{
				service.destroy();
			}
			Radio175425_PlaylistManager.setLoadedPlaylist(null);
		}
		finally
		{
			for (RadioServer station : stations)
			{
				station.close();
			}
		}
	}

	private Service service(String className) throws ClassNotFoundException
	{
		if (!services.containsKey(className))
		{
			services.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create());
		}
		return services.get(className).get();
	}

	/** Delivers the started service intents and runs the main looper until the condition holds. */
	private void waitFor(BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 20000;
		while (true)
		{
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null)
			{
				if (intent.getAction().startsWith(ACTION))
				{
					delivered.add(intent.getAction());
				}
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean())
			{
				return;
			}
			if (System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			Thread.sleep(10);
		}
	}

	/** Launches the screen and waits until it lists its two stations. */
	private Radio175425 launch(Intent intent) throws Exception
	{
		controller = Robolectric.buildActivity(Radio175425.class, intent).setup();
		waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2);
		return controller.get();
	}

	/** Without autoplay, as when opened from the player's notification. */
	private Radio175425 launchQuiet() throws Exception
	{
		return launch(new Intent(app, Radio175425.class).putExtra("fromNotification", true));
	}

	private RecyclerView list()
	{
		return (RecyclerView) controller.get().findViewById(R.id.recycler);
	}

	private View row(int position) throws Exception
	{
		waitFor(() -> list().getLayoutManager().findViewByPosition(position) != null);
		return list().getLayoutManager().findViewByPosition(position);
	}

	private String rowTitle(int position) throws Exception
	{
		return ((TextView) row(position).findViewById(android.R.id.text1)).getText().toString();
	}

	private String text(int id)
	{
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	private boolean visible(int id)
	{
		return controller.get().findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void clickMenu(int id)
	{
		shadowOf(controller.get()).clickMenuItem(id);
	}

	/** Builds the row's context menu and selects its entry of the group. */
	private void clickContextItem(int position, int group) throws Exception
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		row(position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group)
			{
				controller.get().onContextItemSelected(item);
				return;
			}
		}
		fail("no context entry in group " + group);
	}

	/** Opens "Track info" on the row and returns the info dialog's status text, or null when hidden. */
	private String trackInfo(int position) throws Exception
	{
		clickContextItem(position, 6);
		waitFor(() -> controller.get().showingTrackInfo && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return statusText(ShadowDialog.getLatestDialog());
	}

	private static String statusText(Dialog dialog)
	{
		TextView status = (TextView) dialog.findViewById(R.id.shoutcast_text);
		return status.getVisibility() == View.VISIBLE ? status.getText().toString() : null;
	}

	private static String title(Dialog dialog)
	{
		return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString();
	}

	private String sharedText()
	{
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void launcherOpensTheScreenAndUpReturnsToIt() throws Exception
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		screens.performItemClick(null, 2, 2);
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Radio175425.class.getName(), opened.getComponent().getClassName());

		Radio175425 screen = launch(opened);
		assertEquals(app.getString(R.string.Radio175425_activity_title), screen.getTitle().toString());
		clickMenu(android.R.id.home);
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void listsItsExpandedStationsAndPlayPauseStopDriveTheServiceAndButtons() throws Exception
	{
		launchQuiet();
		assertEquals("Station One", rowTitle(0));
		assertEquals("Station Two", rowTitle(1));
		assertTrue(visible(R.id.play) && !visible(R.id.pause));

		controller.get().findViewById(R.id.play).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals(ONE, audio.getCurrentItem().uri);
		assertEquals("Station One", text(R.id.track_title));
		assertTrue(!visible(R.id.play) && visible(R.id.pause));

		controller.get().findViewById(R.id.pause).performClick();
		waitFor(() -> audio.isPaused() && visible(R.id.play));
		assertFalse(visible(R.id.pause));

		controller.get().findViewById(R.id.stop).performClick();
		waitFor(() -> audio.isStopped());
		assertTrue(visible(R.id.play) && !visible(R.id.pause));
	}

	@Test
	public void rowTapPlaysThatStation() throws Exception
	{
		launchQuiet();
		row(1).performClick();
		waitFor(() -> audio.isPlaying() && "Station Two".equals(text(R.id.track_title)));
		assertEquals(TWO, audio.getCurrentItem().uri);
		assertEquals(1, audio.getPlaylist().getCurrentIndex());
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation() throws Exception
	{
		launchQuiet();
		// One real listener on station one, so the figures come from the server's own state.
		try (Socket listener = new Socket("localhost", 8000))
		{
			OutputStream out = listener.getOutputStream();
			out.write("GET /stream HTTP/1.0\r\nUser-Agent: test\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			InputStream in = listener.getInputStream();
			assertTrue(in.read() > 0);

			assertEquals(STATUS_ONE, trackInfo(0));
			assertEquals("Station One\n\nSong One", title(ShadowDialog.getLatestDialog()));
		}

		controller.recreate();
		waitFor(() -> list().getAdapter() != null);
		assertTrue(controller.get().showingTrackInfo);
		// Robolectric keeps no managed dialogs across a recreation: shown again as the framework
		// does, the new screen fills the dialog from its saved state.
		controller.get().showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertEquals("Station One\n\nSong One", title(restored));
		assertEquals(STATUS_ONE, statusText(restored));
	}

	@Test
	public void failedLookupShowsTheStationAloneAndIsTriedAgainLater() throws Exception
	{
		launchQuiet();
		stations[1].close();
		assertEquals(null, trackInfo(1));
		assertEquals("Station Two", title(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it anew.
		controller.get().removeDialog(2);

		// A server that could not be reached is not remembered as a bad one.
		stations[1] = RadioServer.start(8001, "Station Two", 64, "Song Two", 50);
		assertEquals("Station online\nListeners: 0 (0 unique)\nPeak listeners: 0\nMaximum listeners: 50\n"
				+ "Bitrate: 64 kbps", trackInfo(1));
	}

	@Test
	public void shareFromMenuAndRowSendsTheStation() throws Exception
	{
		launchQuiet();
		row(0).performClick();
		waitFor(() -> audio.isPlaying());
		clickMenu(R.id.share);
		assertEquals("Listening to Station One " + ONE, sharedText());

		clickContextItem(1, 4);
		assertEquals("Listening to Station Two " + TWO, sharedText());
	}

	@Test
	public void menuStoresShuffleAndRepeatAndGotoCurrentTrackTellsThereIsNone() throws Exception
	{
		launchQuiet();
		SharedPreferences prefs = app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", 0);
		clickMenu(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		clickMenu(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
		clickMenu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		clickMenu(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refreshExpandsAgainAndTheSavedListLoadsBackOnTheNextStart() throws Exception
	{
		launchQuiet();
		assertEquals(List.of(ACTION + "LOAD", ACTION + "EXPAND"), delivered);

		Playlist before = audio.getPlaylist();
		clickMenu(R.id.refresh);
		waitFor(() -> audio.getPlaylist() != before && audio.getPlaylist().size() == 2);
		assertEquals(List.of(ACTION + "LOAD", ACTION + "EXPAND", ACTION + "EXPAND"), delivered);

		controller.pause().stop().destroy();
		waitFor(() -> Radio175425_PlaylistManager.getStatus(app) == PlaylistStatus.SAVED);
		delivered.clear();
		// With the stations gone, the list can only come from the saved file.
		stations[0].close();
		stations[1].close();
		launchQuiet();
		assertEquals(ACTION + "LOAD", delivered.get(0));
		assertFalse(delivered.contains(ACTION + "EXPAND"));
		assertEquals("Station One", rowTitle(0));
	}
}
