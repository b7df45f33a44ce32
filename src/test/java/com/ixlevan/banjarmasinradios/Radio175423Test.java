package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
 * Radio175423 as the app joins it: its playlist manager expands the pls of station one on the
 * stand-in server, AudioService plays through ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175423Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	private static final String PREFIX = "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.";

	private final Application app = RuntimeEnvironment.getApplication();
	private RadioServer one;
	private RadioServer two;
	private ServiceController<AudioService> audio;
	private ServiceController<Radio175423_PlaylistManager> manager;
	private final List<ActivityController<Radio175423>> screens = new ArrayList<>();

	@Before
	public void setUp() throws Exception
	{
		one = RadioServer.start(8000, "Station One", 128, "Song One", 100);
		two = RadioServer.start(8001, "Station Two", 64, "Song Two", 50);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(600000, 100));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(600000, 100));
		audio = Robolectric.buildService(AudioService.class).create();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.get().onBind(null));
		manager = Robolectric.buildService(Radio175423_PlaylistManager.class).create();
	}

	@After
	public void tearDown()
	{
		// Stopping unregisters the screens' receivers from LocalBroadcastManager, which outlives a test.
		for(ActivityController<Radio175423> screen : screens)
		{
			if(!screen.get().isDestroyed())
			{
				screen.pause().stop().destroy();
			}
		}
		audio.destroy();
		manager.destroy();
		Radio175423_PlaylistManager.setCurrentPlaylist(null);
		one.close();
		two.close();
	}

	/** Hands each recorded startService to the real service, as the system would, until none is left. */
	private List<String> deliver()
	{
		List<String> actions = new ArrayList<>();
		idle(0);
		for(Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService())
		{
			actions.add(intent.getAction());
			if(intent.getComponent().getClassName().equals(AudioService.class.getName()))
			{
				audio.get().onStartCommand(intent, 0, 1);
			}
			else
			{
				manager.get().onHandleIntent(intent);
			}
			idle(200);
		}
		return actions;
	}

	private static void idle(int ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private ActivityController<Radio175423> launch(Intent intent)
	{
		ActivityController<Radio175423> controller = Robolectric.buildActivity(Radio175423.class, intent).setup();
		screens.add(controller);
		deliver();
		return controller;
	}

	private ActivityController<Radio175423> launch()
	{
		return launch(null);
	}

	private static View row(Radio175423 activity, int position)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and picks the context menu entry with this label. */
	private static void contextEntry(Radio175423 activity, int position, int label)
	{
		assertTrue(row(activity, position).performLongClick());
		idle(0);
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for(int i = 0; i < items.getCount(); i++)
		{
			if(((MenuItem) items.getItem(i)).getTitle().toString().equals(activity.getString(label)))
			{
				shadowOf(menu).clickOnItem(i);
			}
		}
		idle(0);
	}

	private static String text(Radio175423 activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Radio175423 activity, int id)
	{
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Waits for the track-info lookup the screen started and returns its dialog's view. */
	private static View trackInfo(Radio175423 activity) throws Exception
	{
		if(activity.trackInfoTask != null)
		{
			activity.trackInfoTask.get(20, TimeUnit.SECONDS);
		}
		idle(0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog.findViewById(R.id.scrollview);
	}

	@Test
	public void launcherOpensTheScreenAndUpReturnsThere()
	{
		MainActivity launcher = Robolectric.setupActivity(MainActivity.class);
		ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, 0, 0);
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(Radio175423.class.getName(), started.getComponent().getClassName());

		Radio175423 activity = launch(started).get();
		assertEquals(activity.getString(R.string.Radio175423_activity_title), activity.getTitle().toString());
		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void listsItsStationsRefreshExpandsAgainAndTheSavedListLoadsBack()
	{
		ActivityController<Radio175423> controller = launch();
		Radio175423 activity = controller.get();
		assertRows(activity);

		assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
		MenuItem refresh = actionBar(activity.getWindow().getDecorView()).getMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertEquals(PREFIX + "action.EXPAND", deliver().get(0));
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(PlaylistStatus.SAVED, Radio175423_PlaylistManager.readStatus(activity));
		assertRows(activity);

		controller.pause().stop().destroy();
		deliver();
		ActivityController<Radio175423> again = Robolectric.buildActivity(Radio175423.class).setup();
		screens.add(again);
		List<String> actions = deliver();
		assertEquals(PREFIX + "action.LOAD", actions.get(0));
		assertFalse(actions.contains(PREFIX + "action.EXPAND"));
		assertRows(again.get());
	}

	/** The theme's action bar, which holds the options menu. */
	private static Toolbar actionBar(View view)
	{
		if(view instanceof Toolbar)
		{
			return (Toolbar) view;
		}
		for(int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			Toolbar bar = actionBar(((ViewGroup) view).getChildAt(i));
			if(bar != null)
			{
				return bar;
			}
		}
		return null;
	}

	private static void assertRows(Radio175423 activity)
	{
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("Station One", ((TextView) row(activity, 0).findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Station Two", ((TextView) row(activity, 1).findViewById(android.R.id.text1)).getText().toString());
	}

	@Test
	public void playPauseAndStopDriveTheServiceButtonsAndTitle()
	{
		Radio175423 activity = launch().get();
		// A fresh launch plays the first station.
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		assertEquals("Station One", text(activity, R.id.track_title));
		assertTrue(shown(activity, R.id.pause));
		assertFalse(shown(activity, R.id.play));

		activity.findViewById(R.id.pause).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Paused, audio.get().getState());
		assertTrue(shown(activity, R.id.play));
		assertFalse(shown(activity, R.id.pause));

		activity.findViewById(R.id.stop).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Stopped, audio.get().getState());
		assertEquals(activity.getString(R.string.no_track), text(activity, R.id.track_title));
		assertTrue(shown(activity, R.id.play));

		activity.findViewById(R.id.play).performClick();
		deliver();
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		assertEquals(ONE, audio.get().getCurrentItem().uri);
		assertEquals("Station One", text(activity, R.id.track_title));
		assertTrue(shown(activity, R.id.pause));
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		Radio175423 activity = launch().get();
		row(activity, 1).performClick();
		deliver();
		assertEquals(TWO, audio.get().getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, audio.get().getState());
		assertEquals("Station Two", text(activity, R.id.track_title));
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation() throws Exception
	{
		ActivityController<Radio175423> controller = launch();
		Radio175423 activity = controller.get();
		contextEntry(activity, 0, R.string.audio_context_menu_track_info);
		View info = trackInfo(activity);
		assertEquals("Station One\n\nSong One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		String shoutcast = activity.getString(R.string.metadata_status_online) + "\n"
				+ activity.getString(R.string.metadata_current_listeners, 0, 0) + "\n"
				+ activity.getString(R.string.metadata_peak_listeners, 0) + "\n"
				+ activity.getString(R.string.metadata_max_listeners, 100) + "\n"
				+ activity.getString(R.string.metadata_bitrate, 128);
		assertEquals(shoutcast, ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());

		controller.recreate();
		info = trackInfo(controller.get());
		assertEquals(shoutcast, ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
	}

	@Test
	public void failedLookupShowsTheStationWithoutStatus() throws Exception
	{
		Radio175423 activity = launch().get();
		two.close();
		contextEntry(activity, 1, R.string.audio_context_menu_track_info);
		View info = trackInfo(activity);
		assertEquals("Station Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Live from port 8001", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175423 activity = launch().get();
		assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Station One " + ONE, send.getStringExtra(Intent.EXTRA_TEXT));

		contextEntry(activity, 1, R.string.audio_context_menu_share);
		send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Listening to Station Two " + TWO, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void menuStoresShuffleAndRepeatAndGotoCurrentTrackTellsNone()
	{
		Radio175423 activity = launch().get();
		SharedPreferences prefs = activity.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", 0);
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on);
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());
		shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);

		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}
}
