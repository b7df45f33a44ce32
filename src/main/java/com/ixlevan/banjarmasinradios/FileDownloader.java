/*
 * Runs as a started service. onStartCommand runs on the main thread, files each request under its
 * FROM_URI in the downloads map and queues a Download on a single worker thread, so transfers run
 * one at a time in arrival order. Each Download checks its cancelled flag before connecting and
 * between buffer reads. It sends DOWNLOADING, PROGRESS and a final DOWNLOADED, CANCELLED or ERROR
 * broadcast, then posts back to the main thread to drop its map entry. The service stops itself
 * once the map is empty.
 */
package com.ixlevan.banjarmasinradios;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Downloads FROM_URI to TO_PATH, one request after another on a worker thread, and reports each
// step as a broadcast carrying the request's extras. A CANCEL for the same FROM_URI stops the
// request, waiting or running, and leaves no file.
public class FileDownloader extends Service
{
	/**
	 * Prefix of every extra name read from requests and written to broadcasts, as in EXTRA +
	 * "FROM_URI".
	 */
	private static final String EXTRA = "com.ixlevan.banjarmasinradios.extra.";
	/**
	 * A broadcast action is this prefix plus the step name, as in BROADCAST + "PROGRESS".
	 */
	private static final String BROADCAST = "com.ixlevan.banjarmasinradios.FileDownloader.broadcast.";
	/**
	 * Minimum gap between PROGRESS broadcasts, so a transfer lasting 3 seconds sends at most about
	 * six of them.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * A single thread, so queued requests run strictly one after another.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Requests not finished yet, by FROM_URI; touched on the main thread only.
	private final Map<String, Download> downloads = new HashMap<>();
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		// A cancel only raises the flag, and the queued or running Download does its own cleanup
		// and final broadcast. When nothing is pending at all, the service stops at once.
		if ("com.ixlevan.banjarmasinradios.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			Download download = downloads.get(fromUri);
			if (download != null)
			{
				download.cancelled = true;
			}
			else if (downloads.isEmpty())
			{
				stopSelf();
			}
		}
		else if (!downloads.containsKey(fromUri))
		{
			Download download = new Download(intent);
			downloads.put(fromUri, download);
			worker.execute(download);
		}
		// Not sticky, so if the process is killed the system does not restart the service with a
		// null intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		worker.shutdown();
		super.onDestroy();
	}

	private final class Download implements Runnable
	{
		final Intent request;
		/**
		 * Written by a cancel on the main thread and read on the worker, hence volatile.
		 */
		volatile boolean cancelled;

		Download(Intent request)
		{
			this.request = request;
		}

		@Override
		public void run()
		{
			File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
			String outcome;
			String message = null;
			try
			{
				outcome = download(file) ? "DOWNLOADED" : "CANCELLED";
			}
			catch (IOException e)
			{
				outcome = "ERROR";
				message = e.getMessage();
			}
			// Every outcome except success removes the partial or empty file, which is how a
			// cancel leaves nothing behind.
			if (!outcome.equals("DOWNLOADED"))
			{
				file.delete();
			}
			Intent result = report(outcome);
			if (message != null)
			{
				result.putExtra(EXTRA + "ERROR_MESSAGE", message);
			}
			broadcastManager.sendBroadcast(result);
			// The map is touched only on the main thread, so the removal is posted there. Stopping
			// only when the map is empty keeps the service alive for requests still queued.
			mainHandler.post(() -> {
				downloads.remove(request.getStringExtra(EXTRA + "FROM_URI"));
				if (downloads.isEmpty())
				{
					stopSelf();
				}
			});
		}

		// False when cancelled.
		private boolean download(File file) throws IOException
		{
			// A request cancelled while still queued returns here, before any network use or
			// DOWNLOADING broadcast.
			if (cancelled)
			{
				return false;
			}
			broadcastManager.sendBroadcast(report("DOWNLOADING"));
			HttpURLConnection connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			try
			{
				String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
				if (accept != null)
				{
					connection.setRequestProperty("Accept", accept);
				}
				// Any status other than 200 becomes an ERROR whose message is the code and reason
				// phrase, for example "404 Not Found".
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
				}
				String type = connection.getContentType();
				ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				// Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
				// charset=x" is checked as "audio/mpeg", so the refused list must hold lower-case
				// names.
				if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				{
					throw new IOException("Unacceptable content type " + type);
				}
				// This is -1 when the server sends no length, and it is passed on unchanged as
				// TOTAL_BYTES.
				long total = connection.getContentLength();
				long progress = 0;
				long lastReport = System.currentTimeMillis();
				byte[] buffer = new byte[8192];
				// try-with-resources closes both streams on every exit, including the early return
				// on cancel, before the finally disconnects.
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
				{
					for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
					{
						if (cancelled)
						{
							return false;
						}
						out.write(buffer, 0, count);
						progress += count;
						if (System.currentTimeMillis() - lastReport >= PROGRESS_INTERVAL_MS)
						{
							lastReport = System.currentTimeMillis();
							broadcastManager.sendBroadcast(report("PROGRESS")
									.putExtra(EXTRA + "PROGRESS_BYTES", progress)
									.putExtra(EXTRA + "TOTAL_BYTES", total));
						}
					}
				}
				return true;
			}
			finally
			{
				connection.disconnect();
			}
		}

		// The broadcast named, carrying the request's extras (FROM_URI, TO_PATH, AUTOPLAY,
		// AUTOPLAY_INTENT, AUDIO_CACHE_FILENAME, ...).
		private Intent report(String name)
		{
			Intent intent = new Intent(BROADCAST + name);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// putExtras copies the request's extras, so a listener can tell which request each
			// broadcast belongs to.
			return intent.putExtras(request);
		}
	}
}
