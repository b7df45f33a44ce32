/*
 * Reads the player mode from the default shared preferences, falling back to STREAM. A stored name
 * that is no PlayerMode makes valueOf throw.
 */
package com.ixlevan.banjarmasinradios;

import android.content.Context;
import android.preference.PreferenceManager;

public final class PodcastPreferences
{
	private PodcastPreferences()
	{
	}

	public static PlayerMode getPlayerMode(Context context)
	{
		String mode = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("player_mode", PlayerMode.STREAM.name());
		return PlayerMode.valueOf(mode);
	}
}
