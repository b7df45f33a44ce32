/*
 * Static helpers that resolve a station's display name from a string resource, falling back to the
 * app's label.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;

public final class AppUtils
{
	private AppUtils()
	{
	}

	/**
	 * The app-name string resource.
	 */
	public static int getDefaultStationId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}

	/**
	 * The string of the given resource, or the app label when there is none.
	 */
	public static String getStationName(Context context, int id)
	{
		// Ids of 0 or below name no resource, so the label comes from the package manager instead.
		if(id > 0)
		{
			return context.getString(id);
		}
		return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
