/*
 * A background task that passes the tags of one asset to its callback on the main thread; any
 * failure reaches the callback as null.
 */
package com.ixlevan.banjarmasinradios;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset from its file descriptor, which it closes.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor, TrackInfo>
{
	private final InfoCallback callback;

	AssetInfoTask(InfoCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... params)
	{
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			try
			{
				// The offset and length limit reading to this asset's slice of the shared APK
				// file.
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				return TrackInfo.read(retriever);
			}
			finally
			{
				retriever.release();
				afd.close();
			}
		}
		catch (Exception e)
		{
			// Failures from setDataSource, reading or close all end up here and give a null
			// result.
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info)
	{
		callback.onInfoLoaded(info);
	}
}
