/*
 * Drives one station screen under Robolectric against two local radio servers, so tests can tap
 * controls and check the player and the UI. The constructor starts the servers, registers the
 * stream URLs with ShadowMediaPlayer, creates AudioService and answers binds to it with that
 * service's binder. waitFor is the pump everything else relies on: it hands each started-service
 * intent to a cached service instance, idles the main looper and polls a condition. The services
 * map, the delivered log and the controller are shared across all helpers. A test must construct
 * first, call launch before any screen helper, and close at the end.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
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

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

/**
 * Runs one station screen as the app joins it: the stand-in stations on ports 8000 and 8001, their
 * streams known to the media player, AudioService bound for real, and every service intent the
 * screen starts delivered to the real service (AudioService, the screen's PlaylistManager).
 * close() stops all of it.
 */
final class ScreenTestSupport<A extends Activity>
{
	/**
	 * Wall-clock limit for one waitFor call, 20 s. Each round also idles 20 ms of looper time and
	 * sleeps 10 ms, so a slow condition gets many rounds before failing.
	 */
	private static final long TIMEOUT_MS = 20000;

	/**
	 * Both match the ports the constructor starts, so a listed station's uri can be compared to
	 * these strings.
	 */
	static final String STATION_ONE_STREAM = "http://localhost:8000/stream";
	static final String STATION_TWO_STREAM = "http://localhost:8001/stream";

	final Application app = RuntimeEnvironment.getApplication();
	/** Every service intent delivered so far, in order. */
	final List<Intent> delivered = new ArrayList<Intent>();
	/**
	 * The same object later receives every AudioService intent, because service() caches instances
	 * by class name and the constructor creates this one first.
	 */
	final AudioService audio;
	/**
	 * Null until launch. activity() and every helper that reads the screen throw before then. Each
	 * launch replaces it, and close destroys only the latest one.
	 */
	ActivityController<A> controller;

	private final Class<A> screen;
	/**
	 * Index 0 is the port 8000 server and index 1 the port 8001 server; closeStation relies on
	 * this order.
	 */
	private final List<RadioServer> stations = new ArrayList<RadioServer>();
	/**
	 * One controller per service class name, so repeated intents reach one created instance rather
	 * than a new service each time.
	 */
	private final Map<String, ServiceController<? extends Service>> services =
			new HashMap<String, ServiceController<? extends Service>>();

	/**
	 * Starts the stations and registers each entry of the screen's files array, and the /stream of
	 * its server, with the media player.
	 */
	ScreenTestSupport(Class<A> screen, int filesArray) throws IOException
	{
		this.screen = screen;
		// Station one reports 128 kbps, song "Song One" and max listeners 100.
		// assertStationOneInfo checks these same figures.
		stations.add(RadioServer.start(8000, "Station One", 128, "Song One", 100));
		stations.add(RadioServer.start(8001, "Station Two", 64, "Song Two", 50));
		for(String file : app.getResources().getStringArray(filesArray))
		{
			URL url = new URL(file);
			addMedia(file);
			addMedia(url.getProtocol() + "://" + url.getAuthority() + "/stream");
		}
		// This must come before the bind registration below, which needs the created service's
		// binder.
		audio = (AudioService) service(AudioService.class.getName());
		// A bindService from the screen to AudioService is answered with this binder, so the
		// screen talks to the instance tests inspect through audio.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
	}

	private static void pause(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			// The interrupt becomes a test failure instead of a checked exception every caller
			// would have to declare.
			throw new AssertionError(e);
		}
	}

	private static void addMedia(String url)
	{
		// The duration of 3600000 ms gives each stream an hour of play, and the preparation delay
		// of 0 makes prepare complete without waiting.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
	}

	private Service service(String className)
	{
		ServiceController<? extends Service> service = services.get(className);
		if(service == null)
		{
			try
			{
				// The service is created only on first use. asSubclass throws if the named class
				// is not a Service, and create runs onCreate once.
				service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			}
			catch(ClassNotFoundException e)
			{
				throw new AssertionError(e);
			}
			services.put(className, service);
		}
		return service.get();
	}

	/**
	 * Starts the launcher, taps the row at the position and returns the intent it starts.
	 */
	Intent openFromLauncher(int position)
	{
		// setupActivity runs the launcher through create, start, resume and visible, so its list
		// exists before the click.
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		// This assumes the ListView is the first child of the content frame.
		ListView screens = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		// No row view is passed, and the id equals the position.
		screens.performItemClick(null, position, position);
		// The result is null if the click started no activity.
		return shadowOf(main).getNextStartedActivity();
	}

	/**
	 * Launches the screen (intent may be null) and waits until the condition holds.
	 */
	A launch(Intent intent, BooleanSupplier ready)
	{
		// setup takes the screen to resumed and visible. Services it started in onCreate are
		// delivered only by the waitFor that follows.
		controller = Robolectric.buildActivity(screen, intent).setup();
		waitFor(ready);
		return controller.get();
	}

	/** The intent the player's notification opens the screen with: nothing auto-plays. */
	Intent notificationIntent()
	{
		return new Intent(app, screen).putExtra("fromNotification", true);
	}

	/** Launches the screen as its notification does and waits until the condition holds. */
	A launchFromNotification(BooleanSupplier ready)
	{
		return launch(notificationIntent(), ready);
	}

	A activity()
	{
		return controller.get();
	}

	/**
	 * Delivers the started service intents and runs the main looper, until the condition holds;
	 * fails after TIMEOUT_MS.
	 */
	void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		while(true)
		{
			Intent intent;
			// All queued intents are drained before idling, so services see them in the order the
			// screen started them.
			while((intent = shadowOf(app).getNextStartedService()) != null)
			{
				delivered.add(intent);
				// The startId counts delivered intents (1, 2, 3 …). getComponent must be set, so
				// an implicit intent would throw here.
				service(intent.getComponent().getClassName()).onStartCommand(intent, 0, delivered.size());
			}
			// idleFor moves the paused looper's clock 20 ms forward and runs tasks that fall due,
			// including delayed posts from the screen.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// The check runs after one full pump, so waitFor(() -> true) still delivers pending
			// intents once.
			if(condition.getAsBoolean())
			{
				return;
			}
			if(System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			// A real sleep lets work on other threads, such as network lookups against the
			// servers, make progress between rounds.
			pause(10);
		}
	}

	/**
	 * True once a service intent with the action was delivered.
	 */
	boolean wasDelivered(String action)
	{
		// This searches only what delivered still holds, and
		// assertRestartLoadsTheSavedListUnexpanded clears it first.
		for(Intent intent : delivered)
		{
			if(action.equals(intent.getAction()))
			{
				return true;
			}
		}
		return false;
	}

	RecyclerView list()
	{
		return (RecyclerView) activity().findViewById(R.id.recycler);
	}

	/** True once the list holds the screen's two stations. */
	boolean listsBothStations()
	{
		// The adapter is null until the screen sets it, so the null check has to come before the
		// count.
		return list().getAdapter() != null && list().getAdapter().getItemCount() == 2;
	}

	/** The station the list holds at the position. */
	AudioItem listedStation(int position)
	{
		// This throws ClassCastException if the screen's adapter is not a PlaylistAdapter.
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	/** Asserts that the list holds station one, then station two, each with its stream and name. */
	void assertListsBothStations()
	{
		assertEquals(STATION_ONE_STREAM, listedStation(0).uri);
		assertEquals("Station One", listedStation(0).title);
		assertEquals(STATION_TWO_STREAM, listedStation(1).uri);
		assertEquals("Station Two", listedStation(1).title);
	}

	/** Asserts that the first two rows show the names of station one and station two. */
	void assertRowsShowBothStations()
	{
		// row() waits for layout, so this works even right after the list's data arrives.
		assertEquals("Station One", text(row(0), android.R.id.text1));
		assertEquals("Station Two", text(row(1), android.R.id.text1));
	}

	static String text(View view, int id)
	{
		// This throws if the id is missing or the view is not a TextView.
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String text(Dialog dialog, int id)
	{
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	String trackTitle()
	{
		return ((TextView) activity().findViewById(R.id.track_title)).getText().toString();
	}

	/**
	 * Taps play: station one plays, pause takes the place of play and the title names the station.
	 */
	void assertPlayPlaysStationOne()
	{
		// The views are looked up once. The lambda reads their visibility fresh on each round.
		View play = activity().findViewById(R.id.play);
		View pause = activity().findViewById(R.id.pause);
		play.performClick();
		// Both parts are needed because the service can start playing before the screen swaps the
		// buttons.
		waitFor(() -> audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(STATION_ONE_STREAM, audio.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals("Station One", trackTitle());
	}

	/** Taps pause: the player pauses and play takes the place of pause. */
	void assertPauseBringsBackPlay()
	{
		View play = activity().findViewById(R.id.play);
		View pause = activity().findViewById(R.id.pause);
		pause.performClick();
		waitFor(() -> audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());
	}

	/** Taps stop: the player stops, play takes the place of pause and the title says no track. */
	void assertStopBringsBackPlayAndNoTrack()
	{
		View play = activity().findViewById(R.id.play);
		View pause = activity().findViewById(R.id.pause);
		activity().findViewById(R.id.stop).performClick();
		waitFor(() -> audio.isStopped() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());
		assertEquals(activity().getString(R.string.no_track), trackTitle());
	}

	/** Taps the row and waits until the player plays. */
	void playRow(int position)
	{
		row(position).performClick();
		// This does not check which station plays.
		waitFor(() -> audio.isPlaying());
	}

	/** Taps the second row: station two plays and the title names it. */
	void assertRowTapPlaysStationTwo()
	{
		row(1).performClick();
		// The title check keeps this from passing on an earlier playback that is still running.
		waitFor(() -> audio.isPlaying() && "Station Two".equals(trackTitle()));
		assertEquals(STATION_TWO_STREAM, audio.getCurrentItem().uri);
	}

	/**
	 * Plays station two, leaves the screen and launches it afresh: station two plays on, not
	 * restarted at the first row.
	 */
	void assertFreshLaunchLeavesThePlayingStationAlone()
	{
		assertRowTapPlaysStationTwo();
		// Only the screen is destroyed. AudioService stays in services and keeps playing.
		controller.pause().stop().destroy();
		// A null intent launches the screen as a plain start, without the notification extra.
		launch(null, this::listsBothStations);
		// One more pump delivers any intent the new screen started after its list filled, so a
		// restart of playback would show before the asserts.
		waitFor(() -> true);
		assertTrue(audio.isPlaying());
		assertEquals(STATION_TWO_STREAM, audio.getCurrentItem().uri);
	}

	/**
	 * Picks the shuffle and the repeat entry from the menu and asserts that the player's preferences
	 * store both modes.
	 */
	void pickModesAndAssertStored(int shuffleEntry, int repeatEntry, Playlist.ShuffleMode shuffle,
			Playlist.RepeatMode repeat)
	{
		// Only the second click's result is asserted. Both modes are then read back as enum names.
		clickMenu(shuffleEntry);
		assertTrue(clickMenu(repeatEntry));
		assertEquals(shuffle.name(), playerPreferences().getString("PLAYLIST_MODE", null));
		assertEquals(repeat.name(), playerPreferences().getString("REPEAT_MODE", null));
	}

	private SharedPreferences playerPreferences()
	{
		// The file name is fixed to AudioActivity's class name, whatever screen is under test.
		return app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Stores shuffle as an earlier run's menu did. */
	void saveShuffleOn()
	{
		// commit writes synchronously, so the value is stored before the screen is launched and
		// reads it.
		playerPreferences().edit().putString("PLAYLIST_MODE", Playlist.ShuffleMode.SHUFFLE.name()).commit();
	}

	/**
	 * Asserts that the loaded list shuffles as saved, then taps the shuffle indicator twice (off,
	 * on) and the repeat indicator three times (one track, all tracks, off): each tap stores the
	 * next mode and the list takes it.
	 */
	void assertSavedShuffleLoadsAndTheIndicatorsCycle()
	{
		// getPlaylist must already hold the loaded list, so call this after launch has waited for
		// it.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		// Starting from SHUFFLE, the first tap expects SEQUENTIAL and the second expects SHUFFLE
		// again.
		Playlist.ShuffleMode[] shuffles = {Playlist.ShuffleMode.SEQUENTIAL, Playlist.ShuffleMode.SHUFFLE};
		for(Playlist.ShuffleMode shuffle : shuffles)
		{
			tapIndicator(R.id.indicator_shuffle);
			assertEquals(shuffle.name(), playerPreferences().getString("PLAYLIST_MODE", null));
			assertEquals(shuffle, audio.getPlaylist().shuffleMode);
		}
		// This sequence assumes repeat starts at OFF, so three taps end back at OFF.
		Playlist.RepeatMode[] repeats = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
				Playlist.RepeatMode.OFF};
		for(Playlist.RepeatMode repeat : repeats)
		{
			tapIndicator(R.id.indicator_repeat);
			assertEquals(repeat.name(), playerPreferences().getString("REPEAT_MODE", null));
			assertEquals(repeat, audio.getPlaylist().repeatMode);
		}
	}

	private void tapIndicator(int id)
	{
		// A bare view with the indicator's id is handed straight to the activity's onClick. This
		// needs the activity to implement View.OnClickListener and avoids finding the real
		// indicator in the layout.
		View indicator = new View(activity());
		indicator.setId(id);
		((View.OnClickListener) activity()).onClick(indicator);
	}

	/** Asserts that the playing list runs in the modes. */
	void assertPlaylistModes(Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat)
	{
		assertEquals(shuffle, audio.getPlaylist().shuffleMode);
		assertEquals(repeat, audio.getPlaylist().repeatMode);
	}

	/** Taps share in the menu and asserts what the share intent sends. */
	void assertMenuShareSends(String text)
	{
		assertTrue(clickMenu(R.id.share));
		assertEquals(text, sharedText());
	}

	/** Selects the row's share entry (group 4) and asserts what the share intent sends. */
	void assertRowShareSends(int position, String text)
	{
		assertTrue(clickContextItem(position, 4));
		assertEquals(text, sharedText());
	}

	private String sharedText()
	{
		// This assumes no other activity was started since the share. Otherwise a different
		// intent, or null, is checked.
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Taps "go to current track" with nothing playing and asserts the toast that says so. */
	void assertGoToCurrentTrackSaysThereIsNone()
	{
		assertTrue(clickMenu(R.id.goto_current_track));
		assertEquals(activity().getString(R.string.no_current_track), latestToast());
	}

	/**
	 * Taps Up and asserts that the screen starts the launcher and finishes; returns the launcher's
	 * intent.
	 */
	Intent assertUpReturnsToTheLauncher()
	{
		// android.R.id.home is the Up item.
		assertTrue(clickMenu(android.R.id.home));
		Intent up = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity().isFinishing());
		return up;
	}

	/**
	 * Shows the progress dialog (3) with no lookup pending and asserts the failure toast it gives.
	 */
	void assertProgressWithNoLookupShowsTheFailureToast()
	{
		activity().showDialog(3);
		waitFor(() -> latestToast() != null);
		assertEquals(activity().getString(R.string.unable_to_get_track_info), latestToast());
	}

	/**
	 * Restarts the screen and asserts that its manager (the actions' prefix) loads the saved list
	 * anew, without expanding it, until the list is saved again; station one stays first.
	 */
	void assertRestartLoadsTheSavedListUnexpanded(String managerActions, BooleanSupplier listSaved)
	{
		// The comparison later is by identity, so a reload that builds new AudioItem objects
		// counts as changed even with equal fields.
		AudioItem expanded = listedStation(0);
		// Clearing first means wasDelivered below sees only intents started after the restart.
		delivered.clear();
		// The activity instance is kept, so its onRestart path runs instead of onCreate.
		controller.pause().stop().restart().resume();
		waitFor(() -> listedStation(0) != expanded && listSaved.getAsBoolean());
		assertTrue(wasDelivered(managerActions + "LOAD"));
		assertFalse(wasDelivered(managerActions + "EXPAND"));
		assertEquals(STATION_ONE_STREAM, listedStation(0).uri);
	}

	/**
	 * The row view at the position, once the list has laid it out.
	 */
	View row(int position)
	{
		// The list is held in a final local so the lambda can poll the same instance.
		final RecyclerView list = list();
		// findViewByPosition returns null until the layout manager has laid that position out.
		waitFor(() -> list.getLayoutManager().findViewByPosition(position) != null);
		return list.getLayoutManager().findViewByPosition(position);
	}

	boolean clickMenu(int id)
	{
		// This returns whether the activity handled the item.
		return shadowOf(activity()).clickMenuItem(id);
	}

	/**
	 * Builds the row's context menu and selects its entry of the group.
	 */
	boolean clickContextItem(int position, int group)
	{
		// createContextMenu fills the menu through the row's context-menu creation path, which
		// reaches the screen's handler. The first item in the group is chosen.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity());
		row(position).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if(item.getGroupId() == group)
			{
				return activity().onContextItemSelected(item);
			}
		}
		throw new AssertionError("no context entry in group " + group);
	}

	/**
	 * Selects the row's "Track info" entry (group 6) and waits until the info dialog shows.
	 */
	Dialog openTrackInfo(int position)
	{
		if(!clickContextItem(position, 6))
		{
			fail("track info not handled");
		}
		// The checks make sure the latest dialog is the info dialog and is showing, not an earlier
		// dialog that is still tracked.
		waitFor(() -> latestDialog() != null && latestDialog().findViewById(R.id.shoutcast_text) != null
				&& latestDialog().isShowing());
		return latestDialog();
	}

	/**
	 * Asserts that the info dialog shows station one's status: its max listeners, bitrate and song.
	 */
	static void assertStationOneInfo(Dialog dialog)
	{
		Context c = dialog.getContext();
		String info = text(dialog, R.id.shoutcast_text);
		// The expected text is built from the app's own format strings with station one's numbers
		// from the constructor (100 max listeners, 128 kbps).
		assertTrue(info, info.contains(c.getString(R.string.metadata_max_listeners, 100)));
		assertTrue(info, info.contains(c.getString(R.string.metadata_bitrate, 128)));
		String title = text(dialog, R.id.title_text);
		// Only the start and end are fixed; what sits between the station name and the song is not
		// checked.
		assertTrue(title, title.startsWith("Station One") && title.endsWith("Song One"));
	}

	/** Opens station one's track info and asserts its status; returns the dialog. */
	Dialog openStationOneInfo()
	{
		Dialog dialog = openTrackInfo(0);
		assertStationOneInfo(dialog);
		return dialog;
	}

	/**
	 * Recreates the screen and asserts that the track info shows station one's status again, in a
	 * new dialog. Robolectric's showDialog keeps no managed dialogs to restore, so dialog 2 is shown
	 * again here as the framework restores it; the new screen fills it from its saved state.
	 */
	void assertStationOneInfoShownAgainAfterRecreation(Dialog before)
	{
		// recreate builds a new activity instance, and activity() now returns it.
		controller.recreate();
		activity().showDialog(2);
		assertNotSame(before, latestDialog());
		assertStationOneInfo(latestDialog());
	}

	/**
	 * Asserts that the info dialog shows station two's name and description without a status, as
	 * after a failed lookup.
	 */
	static void assertStationTwoShownWithoutStatus(Dialog dialog)
	{
		assertEquals("Station Two", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// The description must match exactly.
		assertEquals("Live from port 8001", text(dialog, R.id.description_text));
	}

	static CharSequence latestToast()
	{
		// This is null when no toast has been shown.
		return ShadowToast.getTextOfLatestToast();
	}

	static Dialog latestDialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	/** Takes the station at the index (0 for port 8000) off the air, so lookups on it fail. */
	void closeStation(int index)
	{
		// Later connections to that port are refused, so lookups against it fail.
		stations.get(index).close();
	}

	/**
	 * Destroys the screen first: its receivers leave LocalBroadcastManager, which outlives the test.
	 */
	void close()
	{
		try
		{
			if(controller != null)
			{
				// The pause, stop and destroy steps run in order so the screen unbinds and
				// unregisters before its services go.
				controller.pause().stop().destroy();
			}
			for(ServiceController<? extends Service> service : services.values())
			{
				service.destroy();
			}
		}
		finally
		{
			// Stations close in finally, so their ports are freed even if a destroy throws and the
			// next test can bind 8000 and 8001 again.
			for(RadioServer station : stations)
			{
				station.close();
			}
		}
	}
}
