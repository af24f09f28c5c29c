/*
 * Repeats a given Runnable on the main looper: repeat runs the tick and then posts itself again,
 * so the chain lives until its pending post is removed.
 */
package com.lorrerel.rashed_almajid2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop(): the album screens
 * blink the play time with it while a track is paused.
 */
public class BlinkTimer {
	private static final long INTERVAL_MILLIS=500;
	private final Handler handler=new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private final Runnable repeat=new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(Runnable tick) {
		this.tick=tick;
	}

	/** Starts ticking; a second start() while running restarts it. */
	public void start() {
		// Removing first keeps a single chain. The first tick comes a full interval after start,
		// not at once.
		handler.removeCallbacks(repeat);
		handler.postDelayed(repeat, INTERVAL_MILLIS);
	}

	public void stop() {
		handler.removeCallbacks(repeat);
	}
}
