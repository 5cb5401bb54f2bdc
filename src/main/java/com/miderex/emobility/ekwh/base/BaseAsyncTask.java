/*
 * Wraps AsyncTask so that every request checks connectivity on the UI thread, drives the
 * activity's progress views and then hands off to the subclass hooks. onPreExecute checks the
 * network, or the debug mock connection, and then registers the task with the activity, shows
 * progress according to type and calls onPreExe. With no network it only sets a flag:
 * doInBackground then returns null, and onPostExecute shows a toast instead of calling onPostExe.
 * doInBack receives only the first parameter, so execute needs at least one argument.
 */
package com.miderex.emobility.ekwh.base;

import android.os.AsyncTask;
import android.os.Handler;

import com.miderex.emobility.ekwh.DebugActivity;
import com.miderex.emobility.ekwh.MainActivity;

public abstract class BaseAsyncTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	public static enum Type {
		PROGRESS_OVERLAY, PROGRESS_BAR, PROGRESS_NONE
	}

	private final Handler handler = new Handler();
	protected MainActivity baseActivity;
	protected final Type type;
	/**
	 * Cleared by withoutOverlay, which must be called before execute so that onPreExecute skips
	 * showing the progress view.
	 */
	private boolean withOverlay = true;
	private boolean networkUnavailable;

	protected BaseAsyncTask(final MainActivity baseActivity, final Type type) {
		this.type = type;
		this.baseActivity = baseActivity;
	}

	public BaseAsyncTask<Params, Result> withoutOverlay() {
		this.withOverlay = false;
		return this;
	}

	@Override
	protected final Result doInBackground(final Params... values) {
		return !networkUnavailable ? doInBack(values[0]) : null;
	}

	@Override
	protected final void onPreExecute() {
		if (networkAvailable()) {
			baseActivity.setTask(this);
			if (withOverlay && activityExists()) {
				showProgress();
			}
			onPreExe();
		} else {
			networkUnavailable = true;
		}
	}

	private boolean networkAvailable() {
		return DebugActivity.isMockConnection(baseActivity) || baseActivity.isNetworkAvailable();
	}

	protected void showProgress() {
		switch (type) {
			case PROGRESS_BAR:
				baseActivity.showProgressBar();
				break;
			case PROGRESS_OVERLAY:
				baseActivity.showProgressOverlay();
				break;
			default:
				break;
		}
	}

	protected void onPreExe() {
	}

	@Override
	protected final void onPostExecute(final Result result) {
		if (withOverlay && activityExists()) {
			hideProgress();
		}

		if (networkUnavailable && activityExists()) {
			baseActivity.showNetworkUnavailableToast();
		} else if (type == Type.PROGRESS_BAR) {
			// For bar tasks, onPostExe runs 5 ms after the bar is hidden; it is posted on this
			// task's own handler.
			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					onPostExe(result);
				}
			}, 5);
		} else {
			onPostExe(result);
		}
	}

	protected abstract Result doInBack(final Params param);

	protected abstract void onPostExe(final Result result);

	protected void hideProgress() {
		switch (type) {
			case PROGRESS_BAR:
				baseActivity.hideProgressBar();
				break;
			case PROGRESS_OVERLAY:
				baseActivity.hideProgressOverlay();
				break;
			default:
				break;
		}
	}

	/**
	 * The framework calls this instead of onPostExecute after cancel. Progress is hidden here even
	 * for tasks created withoutOverlay.
	 */
	@Override
	protected final void onCancelled() {
		if (baseActivity != null) {
			switch (type) {
				case PROGRESS_BAR:
					baseActivity.hideProgressBar();
					break;
				case PROGRESS_OVERLAY:
					baseActivity.hideProgressOverlay();
					break;
				default:
					break;
			}
		}
		onAfterCancel();
	}

	protected void onAfterCancel() {
	}

	protected boolean activityExists() {
		return baseActivity != null;
	}

	public MainActivity getBaseActivity() {
		return baseActivity;
	}

}
