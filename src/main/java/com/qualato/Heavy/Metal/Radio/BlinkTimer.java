/*
 * Wraps a main-looper Handler in a loop that re-posts itself: start() queues the loop 500 ms
 * ahead, each run calls the tick and then queues itself again, and stop() removes it. The tick
 * therefore always runs on the main thread, whichever thread calls start or stop.
 */
package com.qualato.Heavy.Metal.Radio;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); screens use it
 * to blink the time while paused.
 */
public class BlinkTimer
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

	public BlinkTimer(Runnable tick)
	{
		this.tick = tick;
	}

	/**
	 * Starting again while running restarts the interval; ticks never double up.
	 */
	public void start()
	{
		handler.removeCallbacks(loop);
		handler.postDelayed(loop, INTERVAL_MS);
	}

	public void stop()
	{
		handler.removeCallbacks(loop);
	}
}
