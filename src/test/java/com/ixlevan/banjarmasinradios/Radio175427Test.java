package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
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
 * Radio175427 as the app runs it: its two direct streams on the stand-in stations, played through
 * the bound AudioService.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio175427Test
{
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<RadioServer> stations = new ArrayList<RadioServer>();
	private ServiceController<AudioService> service;
	private AudioService audio;
	private ActivityController<Radio175427> controller;

	@Before
	public void setUp() throws Exception
	{
		stations.add(RadioServer.start(8000, "Station One", 128, "Song One", 100));
		stations.add(RadioServer.start(8001, "Station Two", 64, "Song Two", 50));
		for(String url : new String[] { ONE, TWO })
		{
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3600000, 0));
		}
		service = Robolectric.buildService(AudioService.class).create();
		audio = service.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				audio.onBind(new Intent(app, AudioService.class)));
	}

	@After
	public void tearDown()
	{
		// The screen's local receivers outlive the test otherwise, in LocalBroadcastManager's static instance.
		controller.pause().stop().destroy();
		service.destroy();
		for(RadioServer station : stations)
		{
			station.close();
		}
	}

	/** Delivers the started service intents to AudioService and runs the main looper until the condition holds. */
	private void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 20000;
		while(true)
		{
			Intent intent;
			while((intent = shadowOf(app).getNextStartedService()) != null)
			{
				audio.onStartCommand(intent, 0, 1);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if(condition.getAsBoolean())
			{
				return;
			}
			if(System.currentTimeMillis() > end)
			{
				fail("timed out waiting");
			}
			Thread.yield();
		}
	}

	/** Launches the screen until it is bound and lists its stations; from the notification, so nothing auto-plays. */
	private Radio175427 launch(Intent intent)
	{
		controller = Robolectric.buildActivity(Radio175427.class, intent).setup();
		waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == 2 && audio.getPlaylist() != null);
		return controller.get();
	}

	private Radio175427 launch()
	{
		return launch(new Intent(app, Radio175427.class).putExtra("fromNotification", true));
	}

	private RecyclerView list()
	{
		return (RecyclerView) controller.get().findViewById(R.id.recycler);
	}

	private View rowView(int position)
	{
		waitFor(() -> list().getLayoutManager().findViewByPosition(position) != null);
		return list().getLayoutManager().findViewByPosition(position);
	}

	private AudioItem row(int position)
	{
		return ((PlaylistAdapter) list().getAdapter()).getItem(position);
	}

	private String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private boolean clickContextItem(int position, int group)
	{
		ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
		rowView(position).createContextMenu(menu);
		for(int i = 0; i < menu.size(); i++)
		{
			MenuItem item = menu.getItem(i);
			if(item.getGroupId() == group)
			{
				return controller.get().onContextItemSelected(item);
			}
		}
		throw new AssertionError("no context entry in group " + group);
	}

	private boolean clickMenu(int id)
	{
		return shadowOf(controller.get()).clickMenuItem(id);
	}

	private String sharedText()
	{
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	private Dialog openTrackInfo(int position)
	{
		assertTrue(clickContextItem(position, 6));
		waitFor(() -> controller.get().showingTrackInfo && ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text) != null
				&& ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void launcherOpensTheScreenWhichListsItsStationsAndPlaysTheFirst()
	{
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		((ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 4, 4);
		Radio175427 screen = launch(shadowOf(main).getNextStartedActivity());
		assertEquals(screen.getString(R.string.Radio175427_activity_title), screen.getTitle());
		waitFor(() -> audio.isPlaying());
		assertEquals(ONE, audio.getCurrentItem().uri);
		assertEquals(2, list().getAdapter().getItemCount());
		assertEquals("Station One", row(0).title);
		assertEquals(TWO, row(1).uri);
		assertEquals("Station Two", row(1).title);
	}

	@Test
	public void playPlaysTheCurrentStationAndPauseAndStopChangeTheButtons()
	{
		Radio175427 screen = launch();
		View play = screen.findViewById(R.id.play);
		View pause = screen.findViewById(R.id.pause);
		play.performClick();
		waitFor(() -> audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		assertEquals(ONE, audio.getCurrentItem().uri);
		assertEquals(View.GONE, play.getVisibility());
		assertEquals("Station One", text(screen.getWindow().getDecorView(), R.id.track_title));

		pause.performClick();
		waitFor(() -> audio.isPaused() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());

		play.performClick();
		waitFor(() -> audio.isPlaying() && pause.getVisibility() == View.VISIBLE);
		screen.findViewById(R.id.stop).performClick();
		waitFor(() -> audio.isStopped() && play.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pause.getVisibility());
	}

	@Test
	public void rowTapPlaysThatRow()
	{
		Radio175427 screen = launch();
		rowView(1).performClick();
		waitFor(() -> audio.isPlaying());
		assertEquals(TWO, audio.getCurrentItem().uri);
		assertEquals("Station Two", text(screen.getWindow().getDecorView(), R.id.track_title));
	}

	private void assertStationInfo(Dialog dialog)
	{
		Context c = controller.get();
		String info = text(dialog.getWindow().getDecorView(), R.id.shoutcast_text);
		assertTrue(info, info.contains(c.getString(R.string.metadata_max_listeners, 100)));
		assertTrue(info, info.contains(c.getString(R.string.metadata_bitrate, 128)));
		String title = text(dialog.getWindow().getDecorView(), R.id.title_text);
		assertTrue(title, title.startsWith("Station One") && title.endsWith("Song One"));
	}

	@Test
	public void trackInfoShowsTheServersListenersAndBitrateAndSurvivesRecreation()
	{
		launch();
		Dialog dialog = openTrackInfo(0);
		assertStationInfo(dialog);

		// Robolectric's showDialog keeps no managed dialogs, so dialog 2 is shown again here as the
		// framework restores it: from the new instance's saved fields.
		controller.recreate();
		controller.get().showDialog(2);
		assertTrue(ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
		assertStationInfo(ShadowDialog.getLatestDialog());
	}

	@Test
	public void failedLookupsShowTheTitleAloneOrTheFailureToast()
	{
		launch();
		stations.remove(1).close();
		Dialog dialog = openTrackInfo(1);
		assertEquals("Station Two", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		assertEquals("Live from port 8001", text(dialog.getWindow().getDecorView(), R.id.description_text));
		assertNull(controller.get().pendingTask);

		controller.get().showDialog(3);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(controller.get().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareFromMenuAndContextEntrySendsTheStation()
	{
		Radio175427 screen = launch();
		assertTrue(clickContextItem(1, 4));
		assertEquals(screen.getString(R.string.listening_to, "Station Two " + TWO), sharedText());

		rowView(1).performClick();
		waitFor(() -> audio.isPlaying());
		assertTrue(clickMenu(R.id.share));
		assertEquals(screen.getString(R.string.listening_to, "Station Two") + " " + TWO, sharedText());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreStored()
	{
		launch();
		SharedPreferences prefs = app.getSharedPreferences("com.ixlevan.banjarmasinradios.AudioActivity", Context.MODE_PRIVATE);
		rowView(0).performClick();
		waitFor(() -> audio.isPlaying());
		clickMenu(R.id.shuffle_mode_on);
		assertTrue(clickMenu(R.id.repeat_mode_all));
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getPlaylist().shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
	}

	@Test
	public void goToCurrentTrackSaysNoTrackIsPlaying()
	{
		Radio175427 screen = launch();
		assertTrue(clickMenu(R.id.goto_current_track));
		assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void upReturnsToTheLauncher()
	{
		Radio175427 screen = launch();
		assertTrue(clickMenu(android.R.id.home));
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(screen.isFinishing());
	}
}
