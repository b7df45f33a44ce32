// Stand-in for the ad service, which is not rebuilt: no ad SDK is used and no ad is shown.
package com.ixlevan.banjarmasinradios;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager
{
	private AdManager()
	{
	}

	/**
	 * Shows no ad; the container stays empty. Either argument may be null.
	 */
	public static void loadAd(Activity activity, LinearLayout container)
	{
	}

	public static void refresh()
	{
	}
}
