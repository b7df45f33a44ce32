/*
 * Runs the stream-info and tag lookup tasks to completion and checks what their callbacks receive.
 * finish blocks on the task's result and then idles the main looper, so the callbacks posted back
 * to the main thread have run before any assertion. The stream test queries a RadioServer with one
 * listener attached, and the failure test uses a one-connection socket that sends a fixed reply.
 * The tag test gives ShadowMediaMetadataRetriever prepared tags keyed by data source.
 */
package com.ixlevan.banjarmasinradios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import stubs.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class InfoTaskTest
{
	// Records the callback calls in order.
	private static final class Recorder implements StreamInfoTask.Callback
	{
		/**
		 * Entries are a ResolvedItem for each onResolved call and a "url code" string for each
		 * onError call, in call order.
		 */
		final List<Object> calls = new ArrayList<>();

		@Override
		public void onResolved(ResolvedItem info)
		{
			calls.add(info);
		}

		@Override
		public void onError(String badUrl, int code)
		{
			calls.add(badUrl + " " + code);
		}
	}

	private static void finish(AsyncTask<?, ?, ?> task) throws Exception
	{
		// The timeout makes a hung lookup fail the test with a TimeoutException instead of
		// blocking it.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void streamInfoReportsTheServersStatus() throws Exception
	{
		// The assertions below read 64 back as the bitrate, 50 as the maximum number of listeners
		// and the text as the description.
		RadioServer server = RadioServer.start(0, "Station", 64, "News & Weather, live", 50);
		try (Socket listener = new Socket("localhost", server.port()))
		{
			// Reading one byte waits until the server has answered this request, so the listener
			// is connected before the lookup runs, which is why every listener count below is 1.
			listener.getOutputStream().write("GET /stream HTTP/1.0\r\nUser-Agent: Mozilla/5.0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
			listener.getInputStream().read();
			Recorder recorder = new Recorder();
			finish(new StreamInfoTask(recorder).execute("http://localhost:" + server.port() + "/stream"));

			// A successful lookup makes exactly one callback.
			assertEquals(1, recorder.calls.size());
			ResolvedItem info = (ResolvedItem) recorder.calls.get(0);
			assertEquals("News & Weather, live", info.getDescription());
			assertEquals(1, info.online);
			assertEquals(1, info.currentListeners);
			assertEquals(1, info.peakListeners);
			assertEquals(50, info.maxListeners);
			assertEquals(1, info.uniqueListeners);
			assertEquals(64, info.bitrate);
		}
		finally
		{
			server.close();
		}
	}

	@Test
	public void streamInfoFailureReportsTheCodeThenEmpty() throws Exception
	{
		// Each reply is expected to produce its own error code: -3 for the HTML page and -1 for
		// the bare ICY reply.
		assertFailure("HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n\r\n<html><body><h1>Icecast</h1></body></html>", -3);
		assertFailure("ICY 200 OK\r\n\r\n", -1);
	}

	// Runs the lookup against a server that answers every request with the reply.
	private static void assertFailure(String reply, int code) throws Exception
	{
		// Port 0 lets the system choose a free port, and the thread serves a single connection.
		try (ServerSocket server = new ServerSocket(0))
		{
			Thread thread = new Thread(() -> {
				try (Socket socket = server.accept())
				{
					InputStream in = socket.getInputStream();
					// end counts how far the bytes read so far match "\r\n\r\n": an even count
					// expects '\r', an odd one expects '\n', and any other byte resets it to 0, so
					// the loop exits once the blank line ending the request headers has been read.
					for (int end = 0; end < 4; )
						end = in.read() == (end % 2 == 0 ? '\r' : '\n') ? end + 1 : 0;
					OutputStream out = socket.getOutputStream();
					out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
				}
				catch (Exception e)
				{
					// The test fails on the lookup's result instead.
				}
			});
			thread.start();
			String uri = "http://localhost:" + server.getLocalPort() + "/;stream.mp3";
			Recorder recorder = new Recorder();
			finish(new StreamInfoTask(recorder).execute(uri));

			// A failure gives two callbacks, the error first and then the shared empty item, which
			// assertSame checks by identity.
			assertEquals(2, recorder.calls.size());
			assertEquals(uri + " " + code, recorder.calls.get(0));
			assertSame(ResolvedItem.empty(), recorder.calls.get(1));
		}
	}

	@Test
	public void tagLookupsReportTheFilesTags() throws Exception
	{
		List<TrackInfo> results = new ArrayList<>();
		List<String> closed = new ArrayList<>();
		// The temporary file gives the AssetFileDescriptor a real descriptor to wrap.
		File file = File.createTempFile("asset", ".mp3");
		// close() is recorded only: a real one needs java.io opened to Robolectric on this JVM.
		AssetFileDescriptor afd = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 100)
		{
			@Override
			public void close()
			{
				closed.add("afd");
			}
		};
		// Tags registered under this data source are returned for the same descriptor with offset
		// 0 and length 100.
		DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(), 0, 100);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		// The remote URL is keyed as it is, while the cached file is keyed by its path; the
		// expectations show that a file: URI is looked up by that path.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost/a.mp3", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addMetadata("/cache/b.mp3", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Cached");

		finish(new AssetInfoTask(results::add).execute(afd));
		finish(new CacheInfoTask(results::add).execute("http://localhost/a.mp3"));
		finish(new CacheInfoTask(results::add).execute("file:///cache/b.mp3"));
		finish(new CacheInfoTask(results::add).execute("/cache/none.mp3"));

		// Missing tags come back empty rather than null: artist and album are present and the year
		// is missing, which gives "Artist Album ".
		assertEquals("Artist Album ", text(results.get(0)));
		assertEquals(1, closed.size());
		assertEquals("  1999", text(results.get(1)));
		assertEquals("Cached  ", text(results.get(2)));
		// A path with no registered tags gives a null result.
		assertNull(results.get(3));
	}

	private static String text(TrackInfo info)
	{
		return info.artist + " " + info.album + " " + info.year;
	}
}
