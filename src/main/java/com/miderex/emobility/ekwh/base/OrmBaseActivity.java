/*
 * Lets an activity share one database helper from OpenHelperManager. getDbHelper takes it on first
 * use and caches it, and onDestroy releases it and clears the field.
 */
package com.miderex.emobility.ekwh.base;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.miderex.emobility.ekwh.data.DatabaseHelper;

/**
 * Activity base that gives access to the app's database helper.
 */
public abstract class OrmBaseActivity extends BaseActivity {

	private DatabaseHelper databaseHelper;

	/**
	 * The helper is taken from OpenHelperManager on first use and released on destroy; a call after
	 * destroy (e.g. from a finishing task) takes it again.
	 */
	public DatabaseHelper getDbHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check releases only a helper this instance actually took. An activity that never
		// called getDbHelper releases nothing.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
