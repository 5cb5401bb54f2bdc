/*
 * Builds the screen shell shared by the app's activities: a custom action bar with a title or
 * logo, a side drawer that lists use cases, a small progress bar, a full progress overlay, an
 * alert overlay, and a frame that holds fragments. onCreate sets the layout, shows the EULA and
 * then runs init, which binds every view; most other methods dereference those fields, so they
 * must run after onCreate. While any progress or alert view is visible, the screen counts as busy:
 * the drawer layout consumes touches and the menu button will not open the drawer. Drawer item
 * clicks are passed to the subclass's startUseCase or resetScreen. Background tasks register
 * through setTask so that the back key can cancel them.
 */
package com.miderex.emobility.ekwh.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miderex.emobility.ekwh.EkwhApplication;
import com.miderex.emobility.ekwh.Eula;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.component.SideMenuAdapter;
import com.miderex.emobility.ekwh.fragment.LoginScreen;
import com.miderex.emobility.ekwh.util.DimensionsUtils;

import ekwh.model.response.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Base activity of application with needed features: SideMenu, OptionsMenu, ProgressBar, etc...
 *
 */

public abstract class BaseActivity extends FragmentActivity {

	private RelativeLayout actionBar;
	private ImageView logo;
	private ImageView logoProgress;
	private DrawerLayout mainContent;
	private RelativeLayout menuContent;
	/**
	 * Three views whose visibility doubles as the busy state read by taskInProgress.
	 */
	private RelativeLayout progressBar;
	private RelativeLayout progressOverlay;
	private RelativeLayout alertOverlay;

	/**
	 * One handler for delayed drawer closes, so a new request can drop any close that is still
	 * pending.
	 */
	private final Handler drawerHandler = new Handler();

	/**
	 * The task most recently registered through setTask; stopTask cancels it and clears the
	 * reference.
	 */
	protected BaseAsyncTask baseAsyncTask;

	/**
	 * Private preferences file "SP_EKWH", opened in init and handed out through getPreferences and
	 * getPreferenceEditor.
	 */
	protected SharedPreferences preferences;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.base_activity);
		Eula.show(this);
		// Runs after setContentView because every lookup in init needs the inflated base_activity
		// layout.
		init(savedInstanceState);
	}

	private void init(final Bundle savedInstanceState) {
		preferences = getSharedPreferences("SP_EKWH", Context.MODE_PRIVATE);

		progressBar = (RelativeLayout) findViewById(R.id.rl_ab_progress);

		mainContent = (DrawerLayout) findViewById(R.id.main_content);
		// Returning true consumes the touch, so while an overlay or the progress bar is visible
		// the drawer cannot be swiped open.
		mainContent.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return taskInProgress();
			}
		});
		// Each open or close of the drawer invalidates the options menu, so onPrepareOptionsMenu
		// runs again.
		mainContent.setDrawerListener(getSimpleDrawerListener());

		menuContent = (RelativeLayout) findViewById(R.id.menu_content);
		progressOverlay = (RelativeLayout) findViewById(R.id.progress_overlay);

		alertOverlay = (RelativeLayout) findViewById(R.id.alert_overlay);
		alertOverlay.findViewById(R.id.alert_btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideAlertOverlay();
			}
		});

		actionBar = (RelativeLayout) findViewById(R.id.action_bar);

		logoProgress = (ImageView) actionBar.findViewById(R.id.ab_logo_progress);
		logo = (ImageView) actionBar.findViewById(R.id.ab_logo);

		final ImageButton backButton = (ImageButton) findViewById(R.id.ab_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				onBackPressed();
			}
		});

		final ImageButton mainMenuButton = (ImageButton) findViewById(R.id.ab_menu_button);
		mainMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				toggleSideMenu();
			}
		});

		final ListView sideMenuList = (ListView) findViewById(R.id.side_menu_list);
		sideMenuList.setAdapter(new SideMenuAdapter(this, getUseCases()));
		sideMenuList.setOnItemClickListener(new DrawerItemClickListener());

	}

	/**
	 * Lists every use case except UNKNOWN, in declaration order, as the entries of the side menu.
	 */
	private List<UseCase> getUseCases() {
		final List<UseCase> temp = new ArrayList<UseCase>();
		for (final UseCase useCase : UseCase.values()) {
			if (useCase != UseCase.UNKNOWN) {
				temp.add(useCase);
			}
		}
		return temp;
	}

	private DrawerLayout.SimpleDrawerListener getSimpleDrawerListener() {
		return new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				supportInvalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				supportInvalidateOptionsMenu();
			}
		};
	}

	public void popBackStack() {
		getSupportFragmentManager().popBackStack();
	}

	public void popWholeBackStack() {
		// A null name with the inclusive flag pops every entry, which returns to the fragment
		// committed without the back stack.
		getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	@Override
	public void setTitle(final CharSequence title) {
		setTitle(title.toString());
	}

	@Override
	public void setTitle(final int titleId) {
		setTitle(getString(titleId));
	}

	/**
	 * A non-null title is shown in upper case in place of the logo; a null title hides the title
	 * area and shows the logo again.
	 */
	public void setTitle(final String title) {
		final RelativeLayout titleContent = (RelativeLayout) actionBar.findViewById(R.id.rl_ab_title_content);
		if (title != null) {
			((TextView) actionBar.findViewById(R.id.ab_title)).setText(title.toUpperCase());
			titleContent.setVisibility(View.VISIBLE);
			logo.setVisibility(View.INVISIBLE);
		} else {
			titleContent.setVisibility(View.INVISIBLE);
			logo.setVisibility(View.VISIBLE);
		}
	}

	public void startBrowser(final String url) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}

	/**
	 * Clearing earlier callbacks first means that only the latest close request runs, after its
	 * own delay.
	 */
	private void closeSideMenuDelayed(final int delay) {
		drawerHandler.removeCallbacksAndMessages(null);
		drawerHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				closeSideMenu();
			}
		}, delay);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		toggleSideMenu();
		return super.onPrepareOptionsMenu(menu);
	}

	private class DrawerItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			closeSideMenuDelayed(30);
			// A LoginScreen at index 0 blocks all navigation from the menu, although the drawer
			// still closes after 30 ms.
			final List<Fragment> fragments = getSupportFragmentManager().getFragments();
			if (fragments != null && !fragments.isEmpty()) {
				try {
					if (fragments.get(0) instanceof LoginScreen) {
						return;
					}
				} catch (Exception ex) {
					Log.w("ekwh", "", ex);
				}
			}

			final UseCase item = (UseCase) parent.getItemAtPosition(position);
			// Back-stack depth decides the action: START_SCREEN on a non-empty stack clears it and
			// resets the screen; any other item on a non-empty stack starts a new screen only if
			// it differs from the current one; an empty stack starts the item without the back
			// stack.
			final int size = getSupportFragmentManager().getBackStackEntryCount();

			if (item.equals(UseCase.START_SCREEN) && size > 0) {
				popWholeBackStack();
				resetScreen();
			} else if (size > 0 && fragments != null) {
				// The current screen is taken as the fragment at index depth - 1; with 2
				// back-stack entries that is fragments.get(1).
				final UseCase fragmentUseCase = ((BaseFragment) fragments.get(size - 1)).getUseCase();
				if (item != fragmentUseCase) {
					startUseCase(item, true);
				}
			} else {
				startUseCase(item, false);
			}
		}
	}

	protected abstract void resetScreen();

	protected abstract void startUseCase(UseCase useCase, boolean useBackStack);

	/**
	 * The view is looked up again if the field is still null. Visibility only changes from
	 * INVISIBLE, so a bar that is GONE is left as it is.
	 */
	public void showProgressBar() {
		if (progressBar == null) {
			progressBar = (RelativeLayout) findViewById(R.id.rl_ab_progress);
		}
		if (progressBar.getVisibility() == View.INVISIBLE) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressBar() {
		if (progressBar == null) {
			progressBar = (RelativeLayout) findViewById(R.id.rl_ab_progress);
		}
		if (progressBar.getVisibility() == View.VISIBLE) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Closing is always allowed; opening is refused while taskInProgress reports an overlay or the
	 * progress bar.
	 */
	protected void toggleSideMenu() {
		if (mainContent.isDrawerOpen(menuContent)) {
			mainContent.closeDrawer(menuContent);
		} else if (!taskInProgress()) {
			mainContent.openDrawer(menuContent);
		}
	}

	/**
	 * Any exception, for example a view field that is still null, counts as not busy.
	 */
	private boolean taskInProgress() {
		try {
			return progressOverlay.getVisibility() == View.VISIBLE || progressBar.getVisibility() == View.VISIBLE || alertOverlay.getVisibility() == View.VISIBLE;
		} catch (Exception ex) {
		}
		return false;
	}

	protected void closeSideMenu() {
		if (mainContent.isDrawerOpen(menuContent)) {
			mainContent.closeDrawer(menuContent);
		}
	}

	/**
	 * The overlay is hidden with GONE, and show checks for "not VISIBLE", so it can reappear after
	 * either INVISIBLE or GONE.
	 */
	public void showProgressOverlay() {
		if (progressOverlay != null && progressOverlay.getVisibility() != View.VISIBLE) {
			progressOverlay.setVisibility(View.VISIBLE);
		}
	}

	public void hideProgressOverlay() {
		if (progressOverlay != null && progressOverlay.getVisibility() == View.VISIBLE) {
			progressOverlay.setVisibility(View.GONE);
		}
	}

	public void hideProgressOverlayWithDelay(final long millis) {
		// A new handler is used on each call, so an earlier delayed hide is not cancelled by a
		// later call.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				hideProgressOverlay();
			}
		}, millis);
	}

	/**
	 * Header choice: a positive status code gives the error header; error code 12 with fault
	 * "NO_AUTH" switches it to the info header; otherwise the header stays null and the code line
	 * is hidden. For example, status 500 with error code 3 shows the error header.
	 */
	public void showAlertOverlay(final ErrorResponse errorResponse) {
		String codeMessage = null;
		final int code = errorResponse.getStatusCode();
		if (code > 0) {
			codeMessage = getString(R.string.ALERT_HEADER_ERROR);
		}

		if (errorResponse.getErrorCode() == 12
				&& errorResponse.getFault() != null && errorResponse.getFault().equals("NO_AUTH")) {
			codeMessage = getString(R.string.ALERT_HEADER_INFO);
		}

		showAlertOverlay(codeMessage, errorResponse.getMessage());
	}

	public void showAlertOverlay(final String code, final String message) {
		// An alert that arrives while another is visible is dropped, so the first message stays on
		// screen.
		if (alertOverlay != null && alertOverlay.getVisibility() != View.VISIBLE) {
			alertOverlay.findViewById(R.id.alert_tv_alert_code).setVisibility(View.VISIBLE);
			if (code != null) {
				((TextView) alertOverlay.findViewById(R.id.alert_tv_alert_code)).setText("(" + code + ")");
			} else {
				alertOverlay.findViewById(R.id.alert_tv_alert_code).setVisibility(View.GONE);
			}
			final View messageView = alertOverlay.findViewById(R.id.alert_tv_alert_message);
			((TextView) messageView).setMovementMethod(new ScrollingMovementMethod());
			messageView.setVisibility(View.VISIBLE);
			// An empty or null message hides the view; the text is still set, and for null it
			// becomes the generic host error.
			if (message == null || message.isEmpty()) {
				messageView.setVisibility(View.GONE);
			}

			((TextView) messageView).setText(getCorrectMessage(message));
			alertOverlay.setVisibility(View.VISIBLE);
		}
	}

	public String getCorrectMessage(final ErrorResponse errorResponse) {
		return getCorrectMessage(errorResponse.getMessage());
	}

	public String getCorrectMessage(final String message) {

		// Messages that look like raw server output are replaced; for example
		// "java.net.SocketTimeoutException" or an HTML error page becomes MSG_HOST_ERROR.
		if (message == null || message.contains("html") || message.contains("java.")
				|| message.contains("SQL") || message.contains("sql")) {
			return getString(R.string.MSG_HOST_ERROR);
		}

		return message;
	}

	/**
	 * The alert text is cleared on hide, so a new alert starts with an empty message view.
	 */
	public void hideAlertOverlay() {
		if (alertOverlay != null && View.INVISIBLE != alertOverlay.getVisibility()) {
			((TextView) alertOverlay.findViewById(R.id.alert_tv_alert_message)).setText("");
			alertOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Return true if Internet-access is available
	 */
	public boolean isNetworkAvailable() {
		final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
	}

	/**
	 * Return true if GooglePlayService are available and up to date
	 */
	public boolean isGooglePlayServicesAvailable() {
		boolean available = false;
		final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		Log.d("ekwh", "GooglePlayService result code: " + resultCode);
		if (ConnectionResult.SUCCESS != resultCode) {
			// Play Services supplies a resolution dialog when it has one; otherwise a long toast
			// is shown. The request code -1 means no activity result is expected.
			final Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, -1);
			if (dialog != null) {
				dialog.show();
			} else {
				showToast(R.string.GOOGLE_PLAY_SERVICE_ERROR, Toast.LENGTH_LONG, false);
			}
		} else {
			available = true;
		}
		return available;
	}

	public void replaceFragment(final Fragment fragment, final boolean addToBackStack) {
		// The current time in milliseconds serves as both the fragment tag and the back-stack
		// entry name.
		final String timestampId = "f_id[" + System.currentTimeMillis() + "]";

		final FragmentManager fragmentManager = getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		fragmentTransaction.replace(R.id.frame_content, fragment, timestampId);
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(timestampId);
		}
		// A request's answer may open its screen while the app is in the background, after the
		// state was saved.
		fragmentTransaction.commitAllowingStateLoss();
		// Runs the commit at once, so getFragments and the back-stack count already reflect the
		// new screen when this method returns.
		getSupportFragmentManager().executePendingTransactions();
	}

	public EkwhApplication getBaseApplication() {
		return ((EkwhApplication) getApplication());
	}

	public void showToast(final String text, final int duration, final boolean onTop) {
		final Toast toast = Toast.makeText(this, text, duration);
		final TextView messageView = (TextView) toast.getView().findViewById(android.R.id.message);
		if (messageView != null) {
			messageView.setGravity(Gravity.CENTER);
		}

		if (onTop) {
			// A top toast is centred horizontally and moved 45 dp down, converted to pixels by
			// DimensionsUtils.
			toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, DimensionsUtils.dpToPx(45));
		}
		toast.show();
	}

	public void showToast(final int textId, final int duration, final boolean onTop) {
		showToast(getString(textId), duration, onTop);
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public SharedPreferences.Editor getPreferenceEditor() {
		return preferences.edit();
	}

	public void showNetworkUnavailableToast() {
		showToast(getString(R.string.LGN_FLT_MSG_MISS_CONN), Toast.LENGTH_LONG, false);
	}

	/**
	 * Returns <code>true</code> if camera could be started, otherwise <code>false</code> is returned.
	 */
	public boolean isCameraAvailable() {
		final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		final List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// True when at least one activity resolves the image-capture intent with
		// MATCH_DEFAULT_ONLY.
		return resolveInfos.size() > 0;
	}

	/**
	 * Synchronized with setTask. Cancels only a registered task that is pending or running and not
	 * already cancelled, then clears the reference; it returns whether it cancelled anything.
	 */
	private synchronized boolean stopTask() {
		boolean taskStopped = true;
		if (baseAsyncTask != null
				&& (!baseAsyncTask.isCancelled() && (baseAsyncTask.getStatus() == AsyncTask.Status.PENDING || baseAsyncTask.getStatus() == AsyncTask.Status.RUNNING))) {
			baseAsyncTask.cancel(true);
			baseAsyncTask = null;
		} else {
			taskStopped = false;
		}

		return taskStopped;
	}

	public synchronized void setTask(final BaseAsyncTask baseAsyncTask) {
		this.baseAsyncTask = baseAsyncTask;
	}

	@Override
	public void onBackPressed() {
		stopTask();
		hideProgressOverlay();
		hideProgressBar();
		hideSoftKeyboard();

		// A visible alert takes the back key: it is closed and navigation stays where it is.
		if (alertOverlay.getVisibility() == View.VISIBLE) {
			alertOverlay.setVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	private void hideSoftKeyboard() {
		if (getCurrentFocus() != null) {
			final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
	}

	/**
	 * A non-null bitmap is set on both the normal logo and the progress logo; a null bitmap clears
	 * both and hides the logo.
	 */
	public void setLogo(final Bitmap bitmap) {
		if (bitmap == null) {
			hideLogo();
		} else {
			logo.setVisibility(View.VISIBLE);
			logo.setImageBitmap(bitmap);
			logoProgress.setImageBitmap(bitmap);
		}
	}

	public void hideLogo() {
		logo.setImageBitmap(null);
		logoProgress.setImageBitmap(null);
		logo.setVisibility(View.INVISIBLE);
	}

	private boolean getBooleanValue(final String key) {
		boolean result;
		try {
			// Reads application meta-data from the manifest; Bundle.getBoolean returns false for a
			// missing key, and an unknown package also gives false.
			final Bundle bundle = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
			result = bundle.getBoolean(key);
		} catch (PackageManager.NameNotFoundException ex) {
			Log.w("ekwh", "", ex);
			result = false;
		}
		return result;
	}

	public boolean isDebug() {
		return getBooleanValue("com.miderex.emobility.ekwh.isDebug");
	}
}
