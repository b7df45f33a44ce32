/*
 * Answers whether a connected network is active, using the application context that init stores
 * once for the whole process. Caching and downloading are always allowed.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class ConnectivityChecker
{
	// The application context, handed over by the first activity or AudioCacheService.
	private static volatile Context context;

	private ConnectivityChecker()
	{
	}

	public static void init(Context context)
	{
		// Storing the application context rather than the caller means an activity passed in is
		// not held after it ends.
		ConnectivityChecker.context = context.getApplicationContext();
	}

	// True while no context was handed over yet.
	public static boolean isConnected()
	{
		// The volatile field is read once, so the null check and the use see the same value.
		Context appContext = context;
		if (appContext == null)
		{
			return true;
		}
		ConnectivityManager manager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network != null && network.isConnected();
	}

	// Caching and downloading are settings with no screen to change them, so both stay on.
	public static boolean isCacheAllowed()
	{
		return true;
	}

	public static boolean isDownloadAllowed()
	{
		return true;
	}
}
