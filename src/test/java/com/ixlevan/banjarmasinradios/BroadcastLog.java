/*
 * Collects local broadcasts for tests. The constructor registers the receiver with
 * LocalBroadcastManager for the listed actions, onReceive appends each intent, and take drains the
 * list after running pending main-looper work, so callers get everything sent up to that point in
 * arrival order. The shown code never unregisters a log.
 */
package com.ixlevan.banjarmasinradios;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/** Records the local broadcasts of the given actions, in order, as the screens' receivers get them. */
class BroadcastLog extends BroadcastReceiver
{
	private final List<Intent> intents = new ArrayList<>();

	BroadcastLog(Context context, String... actions)
	{
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
		{
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		intents.add(intent);
	}

	/** Idles the main looper and returns what arrived since the last call. */
	List<Intent> take()
	{
		// Local broadcasts are delivered through the main looper, so idling first flushes the ones
		// that are still queued.
		shadowOf(Looper.getMainLooper()).idle();
		// Copies before clearing, so the caller's list does not change when later broadcasts
		// arrive.
		List<Intent> taken = new ArrayList<>(intents);
		intents.clear();
		return taken;
	}
}
