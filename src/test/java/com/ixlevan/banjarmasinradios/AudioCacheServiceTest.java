/*
 * Tests AudioCacheService and its helper services under Robolectric, against a local RadioServer
 * that serves a small audio file. Robolectric only records startService calls, so each test pops
 * the recorded intent and starts FileDownloader, AudioCacheSaver or AudioCacheLoader itself
 * through start(). A recorder registered on LocalBroadcastManager collects the cache broadcasts,
 * and names() turns them into short strings. await() polls a condition while idling the main
 * looper, which is where those broadcasts are delivered.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * S prefixes action names and X prefixes every extra key, e.g. X + "FROM_URI".
	 */
	private static final String S = "com.ixlevan.banjarmasinradios.";
	private static final String X = S + "extra.";
	/**
	 * The bytes served for /song.mp3; the downloaded file must match them exactly.
	 */
	private static final byte[] AUDIO = "ID3 a small audio file".getBytes();

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private final List<ServiceController<?>> services = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcasts.add(intent);
		}
	};
	private RadioServer server;
	private String uri;

	@Before
	public void setUp() throws Exception
	{
		// The URI is built from server.port(), so it follows whatever port the server got.
		server = RadioServer.start(0, "Station", 128, "Song", 10);
		server.serveFile("/song.mp3", AUDIO, "audio/mpeg");
		uri = "http://localhost:" + server.port() + "/song.mp3";
		IntentFilter filter = new IntentFilter();
		// Actions not listed here are never recorded, so names() shows only these.
		for (String name : Arrays.asList("DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "LOADED",
				"SAVED", "CANCELLED", "ERROR", "STATUS_CHANGE"))
		{
			filter.addAction(S + "AudioCache.broadcast." + name);
		}
		filter.addAction(S + "AudioCacheLoader.broadcast.LOADED");
		filter.addAction(S + "AudioCacheSaver.broadcast.SAVED");
		// The filter lists CATEGORY_DEFAULT so that broadcasts carrying that category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown()
	{
		for (ServiceController<?> service : services)
		{
			service.destroy();
		}
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		server.close();
	}

	@Test
	public void downloadStoresFileAndRepeatIsAnsweredFromCache() throws Exception
	{
		// start() runs the cache service's first command, which records a FileDownloader start for
		// runDownload to pick up.
		AudioCacheService cache = start(AudioCacheService.class, download(uri));
		runDownload(cache, uri);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getFilePath(uri)).toPath()));
		assertTrue(cache.isDownloaded(uri));
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), names());
		assertTrue(shadowOf(cache).isForegroundStopped());

		broadcasts.clear();
		// This is sent as start id 2 to the same instance, and idle() lets the resulting
		// broadcasts arrive before they are checked.
		cache.onStartCommand(download(uri), 0, 2);
		idle();
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals(Arrays.asList("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), names());
		assertTrue(shadowOf(cache).isForegroundStopped());
	}

	@Test
	public void autoplayIntentIsSentOnceDownloaded() throws Exception
	{
		Intent play = new Intent(S + "audio.action.PLAY").setClassName(app, S + "AudioService");
		// Request code 0 and flags 0 give a plain PendingIntent for the PLAY action on
		// AudioService.
		PendingIntent autoplay = PendingIntent.getService(app, 0, play, 0);
		AudioCacheService cache = start(AudioCacheService.class,
				download(uri).putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", autoplay));
		runDownload(cache, uri);
		// runDownload has already popped the FileDownloader start, so the next recorded start is
		// the autoplay intent, and no second one may follow.
		assertEquals(S + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelDuringDownloadLeavesNoFile() throws Exception
	{
		// 32 << 20 is 33554432 zero bytes, so the copy is still running when the cancel arrives.
		server.serveFile("/long.mp3", new byte[32 << 20], "audio/mpeg");
		String longUri = "http://localhost:" + server.port() + "/long.mp3";
		AudioCacheService cache = start(AudioCacheService.class, download(longUri));
		Intent request = shadowOf(app).getNextStartedService();
		FileDownloader downloader = start(FileDownloader.class, request);
		File file = new File(request.getStringExtra(X + "TO_PATH"));
		long end = System.currentTimeMillis() + 10000;
		// Busy-waits with yield for up to 10 seconds, until the downloader has created the file at
		// the request's TO_PATH.
		while (!file.exists())
		{
			assertTrue("download never started", System.currentTimeMillis() < end);
			Thread.yield();
		}
		cache.cancelDownload(longUri);
		// The start recorded by cancelDownload is delivered to the running downloader as start id
		// 2.
		downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		await(() -> cache.getCacheItem(longUri).state == CacheItem.CacheState.CANCELLED);
		assertFalse(file.exists());
	}

	@Test
	public void htmlReplyIsRefusedAsError() throws Exception
	{
		// The server's own /7.html status page is used as the download target, so the reply is an
		// HTML page rather than audio.
		String page = "http://localhost:" + server.port() + "/7.html";
		AudioCacheService cache = start(AudioCacheService.class, download(page));
		Intent request = shadowOf(app).getNextStartedService();
		start(FileDownloader.class, request);
		await(() -> names().contains("ERROR"));
		Intent error = broadcasts.get(names().indexOf("ERROR"));
		assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(page).state);
		assertEquals(page, error.getStringExtra(X + "FILE"));
		assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(request.getStringExtra(X + "TO_PATH")).exists());
	}

	@Test
	public void deleteRemovesDownloadedFileEvenOffline() throws Exception
	{
		AudioCacheService cache = start(AudioCacheService.class, download(uri));
		runDownload(cache, uri);
		File file = new File(cache.getFilePath(uri));
		// Clearing the active network makes ConnectivityManager report the device as offline, and
		// the delete must still go through.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		broadcasts.clear();
		cache.onStartCommand(new Intent(S + "AudioCache.action.DELETE").putExtra(X + "FROM_URI", uri), 0, 2);
		await(() -> names().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isDownloaded(uri));
		assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
	}

	@Test
	public void savedMapLoadsBackAndReloads() throws Exception
	{
		AudioCacheService cache = start(AudioCacheService.class, download(uri));
		runDownload(cache, uri);
		CacheItem downloaded = cache.getCacheItem(uri);
		// Start id 2 asks for a save to saved.dat, which the recorded AudioCacheSaver start then
		// performs.
		cache.onStartCommand(new Intent(S + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "saved.dat"), 0, 2);
		start(AudioCacheSaver.class, shadowOf(app).getNextStartedService());
		await(() -> names().contains("SAVED"));
		// Dropping the registration for saved.dat leaves the file as the only copy, so the load
		// below has to read it back.
		AudioCacheService.registerCache("saved.dat", null);

		Intent load = new Intent(S + "AudioCache.action.LOAD_CACHE").putExtra(X + "FILENAME", "saved.dat");
		cache.onStartCommand(load, 0, 3);
		start(AudioCacheLoader.class, shadowOf(app).getNextStartedService());
		await(() -> names().contains("LOADED"));
		CacheItem loaded = AudioCacheService.getCache("saved.dat").getItem(uri);
		assertEquals(downloaded.fileName, loaded.fileName);
		assertTrue(loaded.cached);
		assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);

		// The same LOAD again, as start id 4, must still start a service rather than be skipped as
		// already loaded.
		cache.onStartCommand(load, 0, 4);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void changeWhileSaveIsInFlightStaysUnsaved() throws Exception
	{
		AudioCacheService cache = start(AudioCacheService.class, new Intent(S + "AudioCache.action.START"));
		cache.setItemState(uri, CacheItem.CacheState.READY);
		Intent save = new Intent(S + "AudioCache.action.SAVE_CACHE").putExtra(X + "FILENAME", "busy.dat");
		cache.onStartCommand(save, 0, 2);
		start(AudioCacheSaver.class, shadowOf(app).getNextStartedService());
		// The saver has written the file once its SAVED waits on the main looper.
		long end = System.currentTimeMillis() + 10000;
		// Sleeps in 10 ms steps while the main looper is idle, giving up after 10 seconds.
		do
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
		while (shadowOf(Looper.getMainLooper()).isIdle());
		// This change lands after the file was written but before SAVED is handled.
		cache.setItemState(uri, CacheItem.CacheState.QUEUED);
		await(() -> names().contains("SAVED"));

		// putExtra changes the same save intent. With ONLY_IF_CHANGED set, the unsaved QUEUED
		// change must still start a saver.
		cache.onStartCommand(save.putExtra(X + "ONLY_IF_CHANGED", true), 0, 3);
		assertNotNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void mergeOfOlderScreenFileKeepsDownloadedEntries() throws Exception
	{
		String other = uri + "?other";
		// Builds the older screen's map by hand: uri is downloaded as song.mp3, and other is only
		// READY.
		AudioCacheMap old = new AudioCacheMap(1024, null);
		old.setFileName(uri, "song.mp3");
		old.setDownloaded(uri, true);
		old.setState(other, CacheItem.CacheState.READY);
		AudioCacheService.registerCache("Radio175423_cache.dat", old);
		// The saver is started directly with an explicit intent, so the file is written without
		// going through the cache service.
		start(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "Radio175423_cache.dat"));
		await(() -> names().contains("SAVED"));
		// Unregistering leaves only the file on disk for the merge to read.
		AudioCacheService.registerCache("Radio175423_cache.dat", null);

		AudioCacheService cache = start(AudioCacheService.class, new Intent(S + "AudioCache.action.START"));
		cache.setItemState(uri, CacheItem.CacheState.NONE);
		cache.setItemFlag(other, true);
		// startMergeAndDelete records an AudioCacheLoader start. The test runs it and waits until
		// LOADED has arrived and the old file is gone.
		cache.startMergeAndDelete("Radio175423_cache.dat");
		start(AudioCacheLoader.class, shadowOf(app).getNextStartedService());
		File oldFile = app.getFileStreamPath("Radio175423_cache.dat");
		await(() -> names().contains("LOADED") && !oldFile.exists());
		// The merge keeps the old downloaded entry and its file name, even though the new map had
		// set it to NONE.
		assertTrue(cache.isDownloaded(uri));
		assertEquals("song.mp3", new File(cache.getFilePath(uri)).getName());
		assertTrue(cache.isDownloaded(other));
	}

	@Test
	public void fullMapEvictsOldestIdleEntryWithItsFile() throws Exception
	{
		List<String> deleted = new ArrayList<>();
		// The map has room for 2 entries, and the listener logs each deletion as its key and
		// result.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
		File file = new File(map.getFilePath("a.mp3"));
		// The parent folder may not exist yet in a fresh test directory.
		file.getParentFile().mkdirs();
		file.createNewFile();
		map.setState("busy", CacheItem.CacheState.DOWNLOADING);
		map.setFileName("a", "a.mp3");
		// Adding this third entry evicts one. busy is oldest but DOWNLOADING, so a goes instead,
		// its file is deleted with it, and the listener logs "a true".
		map.setState("c", CacheItem.CacheState.QUEUED);
		assertEquals(Arrays.asList("a true"), deleted);
		assertFalse(file.exists());
		assertTrue(map.contains("busy") && map.contains("c") && !map.contains("a"));
	}

	// The last word of each broadcast action, with the STATUS of a STATUS_CHANGE.
	private List<String> names()
	{
		List<String> names = new ArrayList<>();
		for (Intent intent : broadcasts)
		{
			// E.g. ".../AudioCache.broadcast.STATUS_CHANGE" with STATUS "QUEUED" becomes
			// "STATUS_CHANGE QUEUED", and ".../AudioCacheSaver.broadcast.SAVED" becomes "SAVED".
			String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
			String status = intent.getStringExtra(X + "STATUS");
			names.add(status != null ? name + " " + status : name);
		}
		return names;
	}

	private static Intent download(String uri)
	{
		return new Intent(S + "AudioCache.action.DOWNLOAD").putExtra(X + "FROM_URI", uri);
	}

	// Runs the FileDownloader the cache service started, as the system would, until it is done.
	private void runDownload(AudioCacheService cache, String uri) throws Exception
	{
		Intent request = shadowOf(app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), request.getComponent().getClassName());
		start(FileDownloader.class, request);
		await(() -> cache.getCacheItem(uri).state == CacheItem.CacheState.DOWNLOADED);
	}

	private <T extends Service> T start(Class<T> serviceClass, Intent intent)
	{
		// Each controller runs onCreate and then onStartCommand with flags 0 and start id 1; later
		// direct calls in the tests use ids 2 and up.
		ServiceController<T> controller = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
		services.add(controller);
		return controller.get();
	}

	private static void idle()
	{
		// Runs everything queued on the main looper, which is where LocalBroadcastManager delivers
		// its broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException
	{
		// Polls every 10 ms for up to 10 seconds, idling the main looper each time so that posted
		// results and broadcasts arrive.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
	}
}
