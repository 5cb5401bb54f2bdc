package com.miderex.emobility.ekwh.base;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that starts loading as soon as it is created.
 */
public abstract class EnhancedAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

	protected EnhancedAsyncTaskLoader(final Context context) {
		super(context);
		// Starts loading from the constructor, without waiting for onStartLoading.
		forceLoad();
	}
}
