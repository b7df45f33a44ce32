/*
 * The same Runnable reposts itself after each tick, so a single removeCallbacks call ends the
 * whole cycle.
 */
package com.ixlevan.banjarmasinradios;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick now and then every 500 ms on the main thread until stopped.
 */
public class BlinkTask
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public BlinkTask(Runnable tick)
	{
		this.tick = tick;
	}

	public void start()
	{
		// Removing pending runs first means a second start restarts the cycle instead of doubling
		// it.
		handler.removeCallbacks(repeat);
		// The first tick runs synchronously on the caller's thread.
		repeat.run();
	}

	public void stop()
	{
		handler.removeCallbacks(repeat);
	}
}
