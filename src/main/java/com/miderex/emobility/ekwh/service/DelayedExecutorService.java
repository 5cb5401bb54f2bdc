/*
 * Debounces work on the main thread. execute clears everything still pending on this instance's
 * own Handler and then posts the new runnable. The delay is converted once from the constructor's
 * unit and amount, so SECONDS and 2 give 2000 ms.
 */
package com.miderex.emobility.ekwh.service;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

/**
 * Runs a runnable on the UI thread after a fixed delay. A newer runnable replaces one still
 * waiting, so only the last of a quick series runs.
 */
public class DelayedExecutorService implements Executor {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final long delayMillis;

	public DelayedExecutorService(final TimeUnit unit, final long delay) {
		this.delayMillis = unit.toMillis(delay);
	}

	@Override
	public void execute(final Runnable runnable) {
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(runnable, delayMillis);
	}
}
