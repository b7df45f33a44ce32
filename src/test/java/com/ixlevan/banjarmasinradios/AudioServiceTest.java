/*
 * Drives AudioService through the intents its onStartCommand accepts and checks the local
 * broadcasts it sends, which events() reads back from a BroadcastLog as short strings. setUp
 * registers media info for the first stream, so ShadowMediaPlayer finishes preparing it after
 * PREPARE_MS and ends it after DURATION_MS. It also builds the service around the Radio175424
 * playlist in sequential order with repeat off, and turns autoplay off. Each test decides for
 * itself whether the second stream prepares normally or throws. Virtual time moves only when
 * idleFor advances the main looper, so every prepare and every track end happens at a chosen point
 * between assertions.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** AudioService with Radio175424's playlist: two direct streams, played through ShadowMediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
	/**
	 * Package prefix shared by the service's actions, broadcasts and extras; each full name is
	 * this prefix plus a suffix such as "broadcast.ERROR".
	 */
	private static final String S = "com.ixlevan.banjarmasinradios.";
	private static final String ONE = "http://localhost:8000/stream";
	private static final String TWO = "http://localhost:8001/stream";
	// Prepared after 100 ms; a track ends after 1 s.
	private static final int PREPARE_MS = 100;
	/**
	 * Playing a track and then idling PREPARE_MS + DURATION_MS + PREPARE_MS, which is 100 + 1000 +
	 * 100 = 1200 ms, covers its preparing, one full play to completion and the following item's
	 * preparing.
	 */
	private static final int DURATION_MS = 1000;

	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * The log is built as a field initialiser, so it is registered before setUp and catches every
	 * broadcast from the service's creation on; each events() call drains it.
	 */
	private final BroadcastLog log = new BroadcastLog(context, S + "broadcast.STATE_CHANGED",
			S + "broadcast.NOW_PLAYING_TEXT_CHANGED", S + "broadcast.TRACK_CHANGED", S + "broadcast.ERROR");
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp()
	{
		// Only the first stream is given media info here.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
		controller = Robolectric.buildService(AudioService.class).create();
		service = controller.get();
		// Entries come from the four Radio175424 resource arrays, read in parallel by index.
		Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Radio175424_track_files,
				R.array.Radio175424_track_titles, R.array.Radio175424_track_descriptions,
				R.array.Radio175424_track_types);
		builder.ownerClassName = "com.ixlevan.banjarmasinradios.Radio175424";
		builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		builder.repeatMode = Playlist.RepeatMode.OFF;
		playlist = builder.build();
		service.setPlaylist(playlist);
		// events() asserts that every state broadcast carries this same value in its PLAYER_TYPE
		// extra, and play() sends it with each request.
		service.playerType = 3;
		// With autoplay off and repeat off, a track that ends stops playback instead of moving on;
		// one test later turns autoplay on.
		service.setAutoPlay(false);
	}

	@After
	public void tearDown()
	{
		// Destroying the service after each test keeps one test's player and state from carrying
		// into the next.
		controller.destroy();
	}

	private void command(String action)
	{
		// The service is called directly rather than started, so its immediate reaction happens
		// before this returns, and only posted work waits for the looper.
		service.onStartCommand(new Intent(action, null, context, AudioService.class), 0, 1);
	}

	private void play(int index)
	{
		// The play request names the playlist index to play and the player type that the state
		// broadcasts must echo.
		service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
				.putExtra(S + "extra.TRACK_INDEX", index).putExtra(S + "extra.PLAYER_TYPE", 3), 0, 1);
	}

	private static void idleFor(int ms)
	{
		// Advancing the main looper's clock runs any prepared or completion callbacks that
		// ShadowMediaPlayer scheduled within that window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** What the screens' receivers would act on: "STATE", "TEXT:title", "TRACK" or "ERROR:message". */
	private List<String> events()
	{
		List<String> events = new ArrayList<>();
		for (Intent intent : log.take())
		{
			// Removing the prefix leaves the bare action, e.g. "STATE_CHANGED".
			String action = intent.getAction().substring((S + "broadcast.").length());
			if (action.equals("STATE_CHANGED"))
			{
				assertEquals(3, intent.getIntExtra(S + "extra.PLAYER_TYPE", 0));
				// valueOf fails the test if the extra is not a PlaybackState name; name() then
				// gives the event string, e.g. "Playing".
				events.add(AudioService.PlaybackState.valueOf(intent.getStringExtra(S + "extra.STATE")).name());
			}
			else if (action.equals("NOW_PLAYING_TEXT_CHANGED"))
			{
				events.add("TEXT:" + intent.getStringExtra(S + "extra.NOW_PLAYING_TEXT"));
			}
			else if (action.equals("TRACK_CHANGED"))
			{
				events.add("TRACK");
			}
			else
			{
				// ERROR is the only other action the log listens for.
				events.add("ERROR:" + intent.getStringExtra(S + "extra.ERROR_MESSAGE"));
			}
		}
		return events;
	}

	@Test
	public void playPauseNextStopDriveTheStateAndItem()
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));

		play(0);
		// Before any idling the player is still preparing, so no Playing event has been sent yet.
		assertEquals(List.of("TRACK", "Preparing", "TEXT:Station One"), events());
		assertTrue(service.isActive() && !service.isPlaying());
		// After 100 ms the prepared callback fires and the service reports Playing.
		idleFor(PREPARE_MS);
		assertEquals(List.of("Playing"), events());
		assertEquals(ONE, service.getCurrentItem().uri);
		assertTrue(service.isPlaying() && service.isStreaming());
		assertEquals("Station One", service.getNowPlayingText());
		assertNotNull(shadowOf(service).getLastForegroundNotification());

		// In sequential order, next moves from index 0 to index 1 and prepares the second stream.
		command(service.getNextAction());
		idleFor(PREPARE_MS);
		assertEquals(List.of("TRACK", "Preparing", "TEXT:Station Two", "Playing"), events());
		assertEquals(TWO, service.getCurrentItem().uri);
		assertEquals(1, playlist.getCurrentIndex());

		command(service.getPauseAction());
		assertEquals(List.of("Paused"), events());
		// Pausing also takes the service out of the foreground.
		assertTrue(service.isPaused() && shadowOf(service).isForegroundStopped());
		// Play on the paused item resumes it.
		play(1);
		assertEquals(List.of("Playing"), events());

		command(service.getStopAction());
		// Stop sends Stopped and then an empty now-playing text, and it clears the current item;
		// the position reads -1.
		assertEquals(List.of("Stopped", "TEXT:"), events());
		assertTrue(service.isStopped());
		assertNull(service.getCurrentItem());
		assertEquals(-1, service.getPosition());
	}

	@Test
	public void aTrackEndingFollowsRepeatShuffleAndAutoPlay()
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));

		// Repeat one plays the same track again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		play(1);
		// With repeat one: 100 ms of preparing, then 1000 ms of play, then the completion restarts
		// item 1, which takes another 100 ms of preparing, so the events show two rounds of TRACK,
		// Preparing, TEXT and Playing.
		idleFor(PREPARE_MS + DURATION_MS + PREPARE_MS);
		assertEquals(TWO, service.getCurrentItem().uri);
		assertEquals(List.of("TRACK", "Preparing", "TEXT:Station Two", "Playing", "TRACK", "Preparing",
				"TEXT:Station Two", "Playing"), events());

		// Repeat all wraps round from the last track to the first.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		// The repeat mode changes while item 1 is playing, so its next end, 1000 ms later, wraps
		// round to index 0, which is prepared 100 ms after that.
		idleFor(DURATION_MS + PREPARE_MS);
		assertEquals(ONE, service.getCurrentItem().uri);

		// Repeat off without autoplay stops at the end of the track.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// Discards the events from the wrap so that the next assertion sees only the stop.
		events();
		// The first stream ends after DURATION_MS, and with repeat off and autoplay off the
		// service stops instead of moving on.
		idleFor(DURATION_MS);
		assertEquals(List.of("Stopped", "TEXT:"), events());

		// With autoplay and shuffle the other track follows, even from the last one.
		service.setAutoPlay(true);
		// The shuffle mode is set on the playlist field itself rather than through the service.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		play(1);
		// With only two entries, the test expects shuffle to move from index 1 to index 0 when the
		// track ends.
		idleFor(PREPARE_MS + DURATION_MS + PREPARE_MS);
		assertEquals(ONE, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
	}

	@Test
	public void anItemThatCannotBePreparedGivesError()
	{
		// Preparing the second stream now throws, so the service goes straight to Stopped and an
		// error, with no TRACK or Preparing event first.
		ShadowMediaPlayer.addException(DataSource.toDataSource(TWO), new IOException("unreachable"));
		play(1);
		assertEquals(List.of("Stopped", "TEXT:", "ERROR:Unable to play Station Two"), events());
		assertTrue(service.isStopped());

		// An error reported by the player while preparing.
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Records the shadow of every player created from here on, so the player created by the
		// next play is at index 0.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		play(0);
		// The error arrives before any idling, so the prepared callback is never reached.
		players.get(0).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		assertEquals(List.of("TRACK", "Preparing", "TEXT:Station One", "Stopped", "TEXT:",
				"ERROR:Unable to play Station One"), events());
	}

	@Test
	public void playWithAPlaylistIdLoadsThatPlaylistThenPlaysTheIndex() throws Exception
	{
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(DURATION_MS, PREPARE_MS));
		// Saves the playlist under the file name that the load intent below asks for.
		new Playlist.PlaylistLoader(playlist).save(context, "Radio175424_playlist.json");
		// With no playlist set, the play request has to get the list through the PendingIntent it
		// carries.
		service.setPlaylist(null);
		Intent load = Radio175424_PlaylistManager.buildLoadIntent(context, "Radio175424_playlist.json");
		service.onStartCommand(new Intent(S + "audio.action.PLAY", null, context, AudioService.class)
				.putExtra(S + "extra.TRACK_INDEX", 1)
				.putExtra(S + "extra.PLAYER_TYPE", 3)
				.putExtra(S + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(S + "extra.PLAYLIST_MANAGER_PREFIX", Radio175424_PlaylistManager.getActionPrefix())
				.putExtra(S + "extra.TITLE", "Waiting")
				.putExtra(S + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0)), 0, 1);
		// While the list is being fetched, only the waiting title is broadcast; no track or state
		// change happens yet.
		assertEquals(List.of("TEXT:Waiting"), events());

		// The service sent the manager's load intent; the manager hands the loaded list back.
		Intent sent = shadowOf(context).getNextStartedService();
		assertEquals(load.getAction(), sent.getAction());
		ServiceController<Radio175424_PlaylistManager> manager =
				Robolectric.buildService(Radio175424_PlaylistManager.class).create();
		// The manager runs synchronously, and its loaded-list reply lets the service set the list
		// and play index 1.
		manager.get().onHandleIntent(sent);
		idleFor(PREPARE_MS);
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(TWO, service.getCurrentItem().uri);
		assertTrue(service.isPlaying());
		manager.destroy();
	}
}
