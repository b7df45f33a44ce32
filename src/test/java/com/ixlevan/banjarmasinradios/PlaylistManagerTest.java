/*
 * Tests Radio175423_PlaylistManager by calling onHandleIntent directly and checking the single
 * local broadcast that each request sends, together with the static current playlist and the
 * stored status. Requests are action intents under the manager's prefix with a FILENAME extra.
 * Expand needs a seeded current playlist and the four array IDs, save writes the current playlist,
 * and load replaces it from the file, subject to an optional maximum age. tearDown clears the
 * static current playlist so no test sees another's list. The last test sends an empty-file load
 * to all seven managers.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.RadioServer;

/** Radio175423's manager over the screen's arrays, whose first entry is a pls on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * The action and broadcast prefix differs for each manager, while the extra prefix is shared
	 * by all of them.
	 */
	private static final String PREFIX = "com.ixlevan.banjarmasinradios.Radio175423.PlaylistManager.";
	private static final String EXTRA = "com.ixlevan.banjarmasinradios.PlaylistManager.extra.";
	private static final String FILE = "Radio175423_playlist.json";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The log listens for all five broadcasts, so handle() catches whichever outcome a request
	 * produces.
	 */
	private final BroadcastLog log = new BroadcastLog(context, PREFIX + "broadcast.PLAYLIST_LOADED",
			PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
			PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
	private ServiceController<Radio175423_PlaylistManager> controller;
	private RadioServer one;
	private RadioServer two;

	@Before
	public void setUp() throws Exception
	{
		// Ports 8000 and 8001 match the stream URIs that the expanded list is expected to hold.
		one = RadioServer.start(8000, "Station One FM", 128, "Song", 10);
		two = RadioServer.start(8001, "Station Two FM", 64, "Song", 10);
		controller = Robolectric.buildService(Radio175423_PlaylistManager.class).create();
	}

	@After
	public void tearDown()
	{
		controller.destroy();
		Radio175423_PlaylistManager.setCurrentPlaylist(null);
		one.close();
		two.close();
	}

	private Intent intent(String action)
	{
		return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", FILE);
	}

	/** Runs the request as the worker thread does and returns the one broadcast it sends. */
	private Intent handle(Intent intent)
	{
		// Runs on the test thread, which makes the request synchronous.
		controller.get().onHandleIntent(intent);
		List<Intent> sent = log.take();
		// Each request must send exactly one broadcast.
		assertEquals(1, sent.size());
		return sent.get(0);
	}

	private Playlist seed()
	{
		// The seed has a name and an owner but no entries; expanding fills it from the arrays.
		Playlist.Builder builder = new Playlist.Builder(context);
		builder.name = "Radio175423/radio_playlist_k";
		builder.ownerClassName = "com.ixlevan.banjarmasinradios.Radio175423";
		return builder.build();
	}

	private static void assertSameEntries(Playlist expected, Playlist actual)
	{
		assertEquals(expected.id, actual.id);
		assertEquals(expected.size(), actual.size());
		for (int i = 0; i < expected.size(); i++)
		{
			assertEquals(expected.getItem(i).uri, actual.getItem(i).uri);
			assertEquals(expected.getItem(i).title, actual.getItem(i).title);
			assertEquals(expected.getItem(i).description, actual.getItem(i).description);
			assertEquals(expected.getItem(i).type, actual.getItem(i).type);
		}
	}

	@Test
	public void expandBroadcastsTheExpandedListAndWritesExpanded()
	{
		Radio175423_PlaylistManager.setCurrentPlaylist(seed());
		Intent expanded = handle(intent("EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio175423_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio175423_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio175423_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio175423_track_types));

		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
		// The playlist ID is the owner class name.
		assertEquals("com.ixlevan.banjarmasinradios.Radio175423", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = Radio175423_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, playlist.size());
		assertEquals("http://localhost:8000/stream", playlist.getItem(0).uri);
		// The first entry takes the station name from its server, while the second keeps the title
		// from its array.
		assertEquals("Station One FM", playlist.getItem(0).title);
		assertEquals(AudioItem.TrackType.STREAM, playlist.getItem(0).type);
		assertEquals("http://localhost:8001/stream", playlist.getItem(1).uri);
		assertEquals("Station Two", playlist.getItem(1).title);
		// The status is kept outside the playlist and can be read back through readStatus.
		assertEquals(PlaylistStatus.EXPANDED, Radio175423_PlaylistManager.readStatus(controller.get()));
	}

	@Test
	public void saveThenLoadGivesTheSameListAndAMissingOrStaleFileIsNotLoaded() throws Exception
	{
		Playlist.Builder builder = new Playlist.Builder(context).fromResources(context, R.array.Radio175423_track_files,
				R.array.Radio175423_track_titles, R.array.Radio175423_track_descriptions,
				R.array.Radio175423_track_types);
		builder.ownerClassName = "com.ixlevan.banjarmasinradios.Radio175423";
		Playlist saved = builder.build();
		Radio175423_PlaylistManager.setCurrentPlaylist(saved);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(intent("SAVE")).getAction());

		// Clearing first means the loaded playlist can only have come from the file.
		Radio175423_PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = handle(intent("LOAD"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals(saved.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertSameEntries(saved, Radio175423_PlaylistManager.getCurrentPlaylist());
		assertEquals(PlaylistStatus.FRESH, Radio175423_PlaylistManager.readStatus(controller.get()));

		// The file is now older than a 10 ms max age.
		Thread.sleep(20);
		Radio175423_PlaylistManager.setCurrentPlaylist(null);
		Intent stale = handle(intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", stale.getAction());
		assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));
		// A stale file leaves the current playlist unset.
		assertNull(Radio175423_PlaylistManager.getCurrentPlaylist());

		// This putExtra replaces the FILENAME set by intent(), so the load looks for a file that
		// was never written.
		Intent missing = handle(intent("LOAD").putExtra(EXTRA + "FILENAME", "missing.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
	}

	/** An empty file (a save cut off) holds no playlist: every manager ends that load as ERROR_LOADING. */
	@Test
	public void aFileWithNoPlaylistInItEndsTheLoadAsErrorLoadingInEveryManager() throws Exception
	{
		// Creates the file, or empties it if it exists, leaving zero bytes.
		context.openFileOutput(FILE, Context.MODE_PRIVATE).close();
		List<Consumer<Intent>> managers = List.of(controller.get()::onHandleIntent,
				Robolectric.buildService(Radio175424_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Radio175425_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Radio175426_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Radio175427_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Radio175428_PlaylistManager.class).create().get()::onHandleIntent,
				Robolectric.buildService(Radio175429_PlaylistManager.class).create().get()::onHandleIntent);
		for (int i = 0; i < managers.size(); i++)
		{
			// The prefix for manager i swaps in 17542 followed by 3 + i, so index 0 gives
			// Radio175423 and index 6 gives Radio175429; this relies on the list order above.
			String prefix = PREFIX.replace("175423", "17542" + (3 + i));
			// A separate log for each manager hears only that manager's not-loaded broadcast.
			BroadcastLog notLoaded = new BroadcastLog(context, prefix + "broadcast.PLAYLIST_NOT_LOADED");
			managers.get(i).accept(new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", FILE));
			List<Intent> sent = notLoaded.take();
			assertEquals(prefix, 1, sent.size());
			assertEquals(prefix, "ERROR_LOADING", sent.get(0).getStringExtra(EXTRA + "STATUS"));
		}
		// After the failed load, the Radio175423 manager reports that no load or expand is in
		// progress.
		assertFalse(Radio175423_PlaylistManager.isLoadingOrExpanding(controller.get()));
	}
}
