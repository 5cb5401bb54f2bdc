package com.miderex.emobility.ekwh.base;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.response.BaseResponse;

/**
 * Abstract class to handle common rest actions.
 * 
 * 
 * @param <Params>
 *            Variable that indicates input parameter of rest api call.
 * @param <Result>
 *            Variable that indicates type of result for the rest api call.
 */
public abstract class RestAsyncTask<Params, Result extends BaseResponse>
		extends BaseAsyncTask<Params, Result> {

	private final RestClient restClient;

	protected RestAsyncTask(final MainActivity baseActivity,
			final BaseAsyncTask.Type type) {
		super(baseActivity, type);

		// Each task gets its own client. Accept-Language follows the app language, or "en" when no
		// activity is given.
		restClient = RestClient.create(baseActivity);
		if (baseActivity != null) {
			restClient.addAcceptLanguage(baseActivity.getBaseApplication()
					.getLanguage());
		} else {
			// Default language
			restClient.addAcceptLanguage("en");
		}

	}

	protected RestAsyncTask(final Activity baseActivity,
			final BaseAsyncTask.Type type) {
		// Any activity that is not a MainActivity fails this cast; null passes through and gets
		// the English default.
		this(baseActivity == null ? null : (MainActivity) baseActivity, type);
	}

	protected abstract Result doInBack(final RestClient restClient,
			final Params param);

	@Override
	protected final Result doInBack(final Params param) {
		// Final so subclasses work through the RestClient overload.
		return doInBack(restClient, param);
	}

	@Override
	protected final void onPostExe(final Result result) {
		// A null result triggers no callback, neither success nor failure.
		if (result != null) {
			onBeforePostExe(result);
			if (result.isSuccess()) {
				onRestPostSuccessExe(result);
			} else {
				// A failed result is expected to carry an error response.
				Log.e("ekwh", result.getErrorResponse()
						.toString());
				// UI feedback needs a live activity, but onRestPostFailureExe runs either way.
				if (activityExists()) {
					hideProgress();
					// PROGRESS_BAR shows a toast and PROGRESS_OVERLAY an alert overlay; other
					// types show nothing.
					switch (type) {
					case PROGRESS_BAR:
						baseActivity.showToast(baseActivity
								.getCorrectMessage(result.getErrorResponse()),
								Toast.LENGTH_LONG, false);
						break;
					case PROGRESS_OVERLAY:
						baseActivity.showAlertOverlay(result
								.getErrorResponse());
						break;
					default:
						break;
					}
				}
				onRestPostFailureExe(result);
			}
		}
	}

	protected abstract void onRestPostSuccessExe(final Result result);

	/**
	 * Can be overwritten by subclass for handling failure scenario.
	 * 
	 * @param result
	 */
	protected void onRestPostFailureExe(final Result result) {
	}

	/**
	 * Called before the <code>onRestPostSuccessExe</code> and
	 * <code>onRestPostFailureExe</code> methods.
	 * 
	 * @param result
	 */
	protected void onBeforePostExe(final Result result) {
	}
}
