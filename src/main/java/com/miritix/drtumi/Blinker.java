/*
 * Repeats a Runnable on the main looper until stopped: loop runs tick, then reposts itself
 * INTERVAL_MS later. start() clears any pending post first, so a restart never leaves two loops
 * running.
 */
package com.miritix.drtumi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick every half second on the main thread between start() and stop().
 */
public class Blinker
{
	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable loop = new Runnable()
	{
		@Override
		public void run()
		{
			tick.run();
			handler.postDelayed(this, INTERVAL_MS);
		}
	};

	public Blinker(Runnable tick)
	{
		this.tick = tick;
	}

	/** Starts ticking (again from now if already started). */
	public void start()
	{
		handler.removeCallbacks(loop);
		// The first tick comes a full interval after start(), not at once.
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
