/*
 * Defers starting an AsyncTask: the task and its arguments are captured now, and execute is called
 * only when run() runs, for example when a DelayedExecutorService fires it.
 */
package com.miderex.emobility.ekwh.service;

import android.os.AsyncTask;

/**
 * Starts an AsyncTask with its parameters when run. Run it on the UI thread: the task's
 * onPreExecute runs on the calling thread.
 *
 * @param <P> the task's parameter type
 * @param <T> the task
 */
public class AsyncTaskExecutionWrapper<P, T extends AsyncTask<P, ?, ?>> implements Runnable {

	private final T task;
	private final P[] params;

	@SafeVarargs
	public AsyncTaskExecutionWrapper(final T task, final P... params) {
		this.task = task;
		this.params = params;
	}

	@Override
	public void run() {
		task.execute(params);
	}
}
