/*
 * doInBackground builds the server's status URL from the stream URL, reads a bounded part of the
 * reply and parses it. The fields uri and code carry what happened over to onPostExecute, which
 * reports to the Callback.
 */
package com.ixlevan.banjarmasinradios;

import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a Shoutcast (v1) stream's status: the server's /7.html line
 * "CUR,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE".
 */
final class StreamInfoTask extends InfoTask<String, ResolvedItem>
{
	interface Callback
	{
		// Always called last, with ResolvedItem.empty() after a failure.
		void onResolved(ResolvedItem info);

		// Called first on a failure with the queried stream URI: -1 for a reply that is not HTTP,
		// -3 for a page that is not a status line, -2 for an I/O failure, else the HTTP status.
		void onError(String badUrl, int code);
	}

	private static final int TIMEOUT = 10000;
	// The reply may be an endless stream, so only this much is read.
	private static final int MAX_PAGE = 4096;
	// A Shoutcast server sends its audio stream, not the page, to a client that is not a browser.
	private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";

	private final Callback callback;
	private String uri;
	/**
	 * Written by doInBackground and read by onPostExecute; it only matters when the result is the
	 * shared empty item.
	 */
	private int code;

	StreamInfoTask(Callback callback)
	{
		this.callback = callback;
	}

	@Override
	protected ResolvedItem doInBackground(String... params)
	{
		uri = params[0];
		try
		{
			URL stream = new URL(uri);
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) status.openConnection();
			try
			{
				connection.setConnectTimeout(TIMEOUT);
				connection.setReadTimeout(TIMEOUT);
				connection.setRequestProperty("User-Agent", USER_AGENT);
				// getResponseCode sends the request. For any status other than 200 the body is
				// never read and code keeps that status; a malformed URI or other I/O failure ends
				// in the catch below.
				code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK)
				{
					ResolvedItem info = parse(read(connection.getInputStream()));
					if (info != null)
						return info;
					code = -3;
				}
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (IOException e)
		{
			code = -2;
		}
		return ResolvedItem.empty();
	}

	@Override
	protected void onPostExecute(ResolvedItem info)
	{
		// This is an identity check: parse always builds a new item, so only a failure returns the
		// shared empty one.
		if (info == ResolvedItem.empty())
			callback.onError(uri, code);
		callback.onResolved(info);
	}

	private static String read(InputStream in) throws IOException
	{
		byte[] page = new byte[MAX_PAGE];
		int length = 0;
		int count;
		// Stops when the buffer is full or a read returns 0 or -1, so a longer reply is cut off at
		// 4096 bytes.
		while (length < page.length && (count = in.read(page, length, page.length - length)) > 0)
			length += count;
		return new String(page, 0, length, "UTF-8");
	}

	// Null when the page is not 7 comma fields with the first six numeric.
	private static ResolvedItem parse(String page)
	{
		// Html.fromHtml strips tags and decodes entities first. The limit of 7 keeps commas inside
		// the song title, e.g. "12,1,40,100,30,128,A, B" gives the title "A, B".
		String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
		if (fields.length < 7)
			return null;
		try
		{
			ResolvedItem info = new ResolvedItem(fields[6]);
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
			return info;
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
