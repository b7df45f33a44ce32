/*
 * Checks how playlists are built, expanded and saved. Builder.fromResources turns the Radio175425
 * arrays into entries typed by the type array, and isExpandable is expected to hold for the
 * Radio175425 and Radio175423 arrays but not for the Radio175424 ones. PlaylistBuilder fetches pls
 * and m3u entries from a RadioServer started for each test and turns them into stream entries.
 * PlaylistLoader writes a playlist to an app file and reads it back, keeping its entries and
 * timestamp.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.FileNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest
{
	private final Context context = RuntimeEnvironment.getApplication();
	private RadioServer server;

	@Before
	public void startServer() throws Exception
	{
		// The tests read the server's actual port back through server.port().
		server = RadioServer.start(0, "Test FM", 128, "Song", 10);
	}

	@After
	public void stopServer()
	{
		server.close();
	}

	private Playlist build25()
	{
		Playlist.Builder builder = new Playlist.Builder(context);
		// The name set before fromResources becomes the playlist title.
		builder.name = "Radio175425/radio_playlist_k";
		builder = builder.fromResources(context, R.array.Radio175425_track_files, R.array.Radio175425_track_titles,
				R.array.Radio175425_track_descriptions, R.array.Radio175425_track_types);
		builder.ownerClassName = "com.ixlevan.banjarmasinradios.Radio175425";
		return builder.build();
	}

	private static void assertItem(AudioItem item, String uri, String title, String description, AudioItem.TrackType type)
	{
		assertEquals(uri, item.uri);
		assertEquals(title, item.title);
		assertEquals(description, item.description);
		assertEquals(type, item.type);
	}

	@Test
	public void builderBuildsEntriesOfFourArraysInOrderWithKinds()
	{
		Playlist playlist = build25();
		// The ID is the owner class name.
		assertEquals("com.ixlevan.banjarmasinradios.Radio175425", playlist.id);
		assertEquals("Radio175425/radio_playlist_k", playlist.title);
		assertEquals(2, playlist.size());
		assertItem(playlist.getItem(0), "http://localhost:8000/listen.pls", "Station One", "Live from port 8000",
				AudioItem.TrackType.PLS);
		assertItem(playlist.getItem(1), "http://localhost:8001/listen.m3u", "Station Two", "Live from port 8001",
				AudioItem.TrackType.M3U);

		assertTrue(Playlist.isExpandable(context, R.array.Radio175425_track_types, R.array.Radio175425_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Radio175423_track_types, R.array.Radio175423_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Radio175424_track_types, R.array.Radio175424_track_files));
	}

	@Test
	public void expanderTurnsPlsAndM3uIntoStreamsAndKeepsPlainEntries()
	{
		String root = "http://localhost:" + server.port();
		// The middle entry has type "file", so expansion leaves it untouched, while the pls and
		// m3u entries are fetched from the server.
		Playlist playlist = new Playlist.PlaylistBuilder("id", "title")
				.addTracks(new String[] {root + "/listen.pls", "http://localhost:1/song.mp3", root + "/listen.m3u"},
						new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"},
						new String[] {"pls", "file", "m3u"})
				.build();
		assertEquals(3, playlist.size());
		// An expanded entry takes the stream URI and the server's station name but keeps its own
		// description.
		assertItem(playlist.getItem(0), root + "/stream", "Test FM", "a", AudioItem.TrackType.STREAM);
		assertItem(playlist.getItem(1), "http://localhost:1/song.mp3", "B", "b", AudioItem.TrackType.FILE);
		assertItem(playlist.getItem(2), root + "/stream", "Test FM", "c", AudioItem.TrackType.STREAM);
	}

	@Test
	public void expanderGivesNoPlaylistWhenCancelledOrFetchFails()
	{
		String root = "http://localhost:" + server.port();
		Playlist.PlaylistBuilder cancelled = new Playlist.PlaylistBuilder("id", "title");
		// A builder that has been cancelled before adding tracks builds no playlist.
		cancelled.cancel();
		assertNull(cancelled.addTracks(new String[] {root + "/listen.pls"}, new String[] {"A"}, new String[] {"a"},
				new String[] {"pls"}).build());

		// A playlist file that cannot be fetched also results in no playlist.
		assertNull(new Playlist.PlaylistBuilder("id", "title").addTracks(new String[] {root + "/missing.pls"},
				new String[] {"A"}, new String[] {"a"}, new String[] {"pls"}).build());
	}

	@Test
	public void savedPlaylistLoadsBackAndMissingFileIsNotFound() throws Exception
	{
		Playlist playlist = build25();
		// Taken before saving, so the saved timestamp cannot be earlier than this.
		long before = System.currentTimeMillis();
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.save(context, "Radio175425_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "Radio175425_playlist.json");
		assertFalse(loader.hasFailed());
		// Equal timestamps show that the save time is stored in the file and read back by load.
		assertEquals(saver.timestamp, loader.timestamp);
		assertTrue(loader.timestamp >= before);
		Playlist loaded = loader.readPlaylist(context);
		assertEquals(playlist.id, loaded.id);
		assertEquals(playlist.title, loaded.title);
		assertEquals(2, loaded.size());
		for (int i = 0; i < 2; i++)
		{
			AudioItem item = playlist.getItem(i);
			assertItem(loaded.getItem(i), item.uri, item.title, item.description, item.type);
		}

		try
		{
			// Loading a file that does not exist must throw FileNotFoundException; fail() runs
			// only if it does not.
			new Playlist.PlaylistLoader().load(context, "missing.json");
			fail();
		}
		catch (FileNotFoundException expected)
		{
		}
	}
}
