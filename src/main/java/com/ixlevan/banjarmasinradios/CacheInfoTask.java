/*
 * A background task whose result reaches its callback on the main thread; any failure, including a
 * null address, gives null.
 */
package com.ixlevan.banjarmasinradios;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file from its address, or of a cached file from its path.
 */
final class CacheInfoTask extends InfoTask<String, TrackInfo>
{
	private final InfoCallback callback;

	CacheInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... params)
	{
		String uri = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			try
			{
				// Remote addresses use the overload that takes a header map, here an empty one.
				if (uri.startsWith("http://") || uri.startsWith("https://"))
					retriever.setDataSource(uri, new HashMap<String, String>());
				else
					retriever.setDataSource(uri.startsWith("file://") ? uri.substring(7) : uri);
				return TrackInfo.read(retriever);
			}
			finally
			{
				retriever.release();
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onInfoLoaded(info);
	}
}
