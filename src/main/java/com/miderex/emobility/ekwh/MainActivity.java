/*
 * Hosts the app's fragment screens, chosen from main menu buttons or from a session id in the
 * launching intent, and stores the user's settings as JSON strings in shared preferences and
 * charging sessions in an ORMLite database. onCreate first tries to open a session detail from the
 * intent, shows the login screen when no credentials are saved, then sets up the logo and menu
 * buttons and starts push registration if no usable id is stored. onResume sends a subscription
 * request whenever a push id is stored for the current app version. The number of rows in the
 * sessions table decides whether the current-sessions button is enabled, and reservation rows live
 * in that same table.
 */
package com.miderex.emobility.ekwh;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.LocationAwareActivity;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.MainMenuButton;
import com.miderex.emobility.ekwh.data.DatabaseHelper;
import com.miderex.emobility.ekwh.data.FavouriteCharger;
import com.miderex.emobility.ekwh.data.FilterCriteria;
import com.miderex.emobility.ekwh.data.Session;
import com.miderex.emobility.ekwh.fragment.ChargerFinderScreen;
import com.miderex.emobility.ekwh.fragment.CurrentSessionsScreen;
import com.miderex.emobility.ekwh.fragment.LoginScreen;
import com.miderex.emobility.ekwh.fragment.PaymentResultScreen;
import com.miderex.emobility.ekwh.fragment.SelectChargePointScreen;
import com.miderex.emobility.ekwh.fragment.SessionDetailScreen;
import com.miderex.emobility.ekwh.fragment.SettingsScreen;
import com.miderex.emobility.ekwh.http.JSONEntity;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.Charger;
import ekwh.model.ChargingSession;
import ekwh.model.Co2Savings;
import ekwh.model.Credentials;
import ekwh.model.FeedbackInfo;
import ekwh.model.VehicleSettings;
import ekwh.model.request.BaseRequestBuilder;
import ekwh.model.request.EKAnnouncementSubscriptionRequest;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.response.EKAnnouncementSubscriptionResponse;
import ekwh.model.response.SessionResponse;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class MainActivity extends LocationAwareActivity {

    /**
     * Alpha for an enabled menu button's background, on the 0 to 255 scale of Drawable.setAlpha.
     */
    private static final int BACKGROUND_ALPHA = 150;

    /**
     * Lower alpha that makes a disabled menu button look faded.
     */
    private static final int DISABLED_BACKGROUND_ALPHA = 65;

    /**
     * Set in onCreate only when Play services are available; registerInBackground fetches an
     * instance itself if this is still null.
     */
    private GoogleCloudMessaging gcm;

    /**
     * Keys are the view ids of the four main menu buttons; click listeners look up the clicked
     * view's id here to pick the use case to start.
     */
    private SparseArray<UseCase> menuButtonIdMap = new SparseArray<UseCase>();

    {
        // The instance initializer runs before onCreate, so the map is already filled when
        // initMenuButtons iterates it.
        menuButtonIdMap.put(R.id.menu_current_charging_sessions, UseCase.CURRENT_CHARGING_SESSIONS);
        menuButtonIdMap.put(R.id.menu_find_charge_points, UseCase.FIND_CHARGE_POINTS);
        menuButtonIdMap.put(R.id.menu_activate, UseCase.ACTIVATE);
        menuButtonIdMap.put(R.id.menu_profile, UseCase.SETTINGS);
    }

    @Override
    public void onBackPressed() {

        // Runs before super so the title is cleared and the current-sessions button reflects
        // sessions added or removed while the popped screen was open.
        resetScreen();

        super.onBackPressed();
    }

    @Override
    public void resetScreen() {

        setTitle(null);
        enableDisableCurrentSessionsButton();
    }


    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        // With checkBackStack true, a push intent that arrives while a session detail or payment
        // result screen is on top clears the whole back stack.
        launchSessionDetail(intent, true);
    }


    // Returns true only when a session detail screen was requested and the back stack was cleared for it
    private boolean launchSessionDetail(Intent intent, boolean checkBackStack) {

        boolean handled = false;

        boolean popBackStack = false;
        int size = getSupportFragmentManager().getBackStackEntryCount();
        if (checkBackStack && size > 0) {

            // The top entry's name is used as the fragment tag to find the fragment currently on
            // top.
            String fragmentId = getSupportFragmentManager().getBackStackEntryAt(size - 1).getName();
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentId);
            popBackStack = (fragment instanceof SessionDetailScreen || fragment instanceof PaymentResultScreen);
        }


        Bundle extras = intent.getExtras();
        // A sessionId extra is required; pushNotificationType may be absent, and then null is
        // passed on.
        if (extras != null && extras.getString("sessionId") != null) {

            updateSessionAndShow(extras.getString("sessionId"), extras.getString("pushNotificationType"));

            if (popBackStack) {
                // Clears the stale detail or result screen so the session fetched by
                // updateSessionAndShow replaces it instead of stacking on top.
                popWholeBackStack();
                resetScreen();
                handled = true;
            }
        }

        return handled;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Empty when no id is stored or it was stored under another app version, so no
        // subscription is sent until registration stores a new id.
        String token = getPushRegistrationId();
        Log.i("ekwh", "token = " + token);
        if (!token.isEmpty()) {
            subscribeWithToken(token);
        }
    }


    private void subscribeWithToken(String token) {
        EKAnnouncementSubscriptionRequest subscription = new EKAnnouncementSubscriptionRequest.Builder()
                .addSubscriptionPath().addToken(token).build();

        // Runs without a progress overlay, and both its success and failure callbacks do nothing.
        new ProcessSubscription().execute(subscription);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (isDebug()) {
            // baseUri is a static field, so every request built after this point, including the
            // session and subscription requests below, uses the debug address.
            BaseRequestBuilder.baseUri = DebugActivity.getBaseUri(getBaseContext());
        }

        hideLogo();
        // checkBackStack is false here, so launchSessionDetail always returns false and the login
        // check runs even when a session is being fetched; login replaces the content only if
        // credentials are not saved.
        if (!launchSessionDetail(getIntent(), false) && !credentialsSaved()) {
            replaceFragment(new LoginScreen(), false);
        }
        // hideLogo above and initLogo here run in this order, so only a logo decoded from the
        // stored credentials is shown.
        initLogo();
        initMenuButtons();


        if (isGooglePlayServicesAvailable()) {
            gcm = GoogleCloudMessaging.getInstance(this);

            String regId = getPushRegistrationId();
            Log.i("ekwh", "Push Id: " + regId);

            // An empty id covers both "never registered" and "app version changed"; registration
            // then stores a new id and subscribes with it.
            if (regId.isEmpty()) {
                registerInBackground();
            }
        } else {
            Log.w("ekwh", "Google play services not available.");
        }
    }

    /**
     * Called from resetScreen so the button follows the current session count. Unlike the listener
     * from initMenuButtons, this one starts the use case even when screens are on the back stack.
     */
    private void enableDisableCurrentSessionsButton() {
        final MainMenuButton mainMenuButton = (MainMenuButton) findViewById(R.id.menu_current_charging_sessions);
        if (currentSessionExists()) {
            mainMenuButton.setEnabled(true);

            mainMenuButton.getBackground().setAlpha(BACKGROUND_ALPHA);
            mainMenuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startUseCase(menuButtonIdMap.get(view.getId()), false);
                }
            });
        } else {
            mainMenuButton.setEnabled(false);
            mainMenuButton.getBackground().setAlpha(DISABLED_BACKGROUND_ALPHA);
        }
    }

    private void initMenuButtons() {

        for (int i = 0, size = menuButtonIdMap.size(); i < size; i++) {
            int buttonId = menuButtonIdMap.keyAt(i);
            final MainMenuButton mainMenuButton = (MainMenuButton) findViewById(buttonId);
            // Buttons missing from the layout or without a background are skipped.
            if (mainMenuButton != null && mainMenuButton.getBackground() != null) {

                // With no session rows the button is disabled and gets no listener;
                // enableDisableCurrentSessionsButton adds one later once a session exists.
                if (UseCase.CURRENT_CHARGING_SESSIONS.equals(menuButtonIdMap.get(buttonId)) &&
                        !currentSessionExists()) {
                    mainMenuButton.setEnabled(false);
                    mainMenuButton.getBackground().setAlpha(DISABLED_BACKGROUND_ALPHA);
                } else {
                    mainMenuButton.getBackground().setAlpha(BACKGROUND_ALPHA);
                    mainMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Menu clicks only act when no screen is on the back stack, that is,
                            // from the root view.
                            if (MainActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                                startUseCase(menuButtonIdMap.get(view.getId()), false);
                            }
                        }
                    });
                }

            }
        }
        hideProgressOverlay();
    }

    private void initLogo() {

        setTitle(null);

        try {
            Credentials credentials = getCredentials();
            // The logo is stored Base64-encoded in the credentials; a decode error or a null logo
            // is caught below, logged, and leaves the logo unset.
            byte[] res = Base64.decode(credentials.getLogo(), Base64.DEFAULT);
            if (res != null && res.length > 0) {
                setLogo(BitmapFactory.decodeByteArray(res, 0, res.length));
            }
        } catch (Exception ex) {
            Log.e("ekwh", "Initialisation of logo init failed.", ex);
        }
    }

    public Credentials getCredentials() {
        // Credentials are kept as one JSON string; with none stored the shared empty credentials
        // object is returned.
        String credentialsString = getPreferences().getString("EKWH_CREDENTIALS", null);
        Credentials credentials;
        if (credentialsString == null) {
            credentials = Constants.EMPTY_CREDENTIALS;
        } else {
            try {
                // If the stored text is not a JSON object, the cast fails and the catch below
                // returns the empty credentials.
                JSONObject json = (JSONObject) new JSONTokener(credentialsString).nextValue();

                JSONObject constraints = null;
                // The constraints object is optional; without it the builder keeps no charging
                // current, booking duration or time-based flag.
                try {
                    constraints = json.getJSONObject("constraints");
                } catch (JSONException e) {
                }

                // contractId, password, logo and bookingAuthorized are required; any one missing
                // throws and the whole result falls back to the empty credentials.
                Credentials.Builder credentialBuilder = new Credentials.Builder().setContractId(json.getString("contractId")).
                        setPassword(json.getString("password")).setEncodedLogo(json.getString("logo")).
                        setBookingAuthorized(json.getBoolean("bookingAuthorized"));

                if (constraints != null) {
                    credentialBuilder.setChargingCurrent(constraints.getInt("charging")).setBookingDuration(constraints.getInt("booking")).
                            setTimebasedCharging(constraints.getBoolean("timebasedCharging"));
                }

                // The builder's output goes through JSONEntity.parseSimpleMapEntity before the
                // model object is made from it.
                credentials = new Credentials(JSONEntity.parseSimpleMapEntity(credentialBuilder.build()));
            } catch (Exception ex) {
                credentials = Constants.EMPTY_CREDENTIALS;
            }
        }
        return credentials;
    }

    public Co2Savings getCo2Savings() {
        // Same pattern as getCredentials: all five fields are read as strings, and a missing entry
        // or any parse error gives the default savings object.
        String co2string = getPreferences().getString("EKWH_CO2_SAVINGS", null);
        Co2Savings co2savings;
        if (co2string == null) {
            co2savings = Constants.DEFAULT_CO2_SAVINGS;
        } else {
            try {
                JSONObject json = (JSONObject) new JSONTokener(co2string).nextValue();
                co2savings = new Co2Savings(JSONEntity.parseSimpleMapEntity(
                        Co2Savings.getEntityMap(
                                json.getString("fuelType"), json.getString("consumptionFuel"),
                                json.getString("consumptionElectric"), json.getString("co2Fuel"),
                                json.getString("co2Electric")
                        )));
            } catch (Exception ex) {
                co2savings = Constants.DEFAULT_CO2_SAVINGS;
            }
        }
        return co2savings;
    }

    public FeedbackInfo getFeedbackInfo() {
        String feedbackString = getPreferences().getString("EKWH_FEEDBACK_INFO", null);
        // Unlike credentials and savings this returns null when nothing is stored or parsing
        // fails, so callers must check for null.
        FeedbackInfo feedbackInfo = null;
        if (feedbackString != null) {
            try {
                JSONObject json = (JSONObject) new JSONTokener(feedbackString).nextValue();
                feedbackInfo = new FeedbackInfo(
                        JSONEntity.parseSimpleMapEntity(FeedbackInfo.getEntityMap(
                                json.getString("email"), json.getString("phone"))));

            } catch (Exception ex) {
            }
        }
        return feedbackInfo;
    }

    public boolean isAgbAccepted() {
        return getPreferences().getBoolean("EKWH_AGB_ACCEPTED", false);
    }

    public void acceptAgb(boolean value) {
        // commit writes synchronously, so a read right after this call sees the new value.
        getPreferenceEditor().putBoolean("EKWH_AGB_ACCEPTED", value).commit();
    }

    public VehicleSettings getVehicleSettings() {
        // Null when nothing is stored or any of the four fields is missing.
        VehicleSettings vehicleSettings = null;
        try {
            String vehicleSettingsJSON = getPreferences().getString("EKWH_VEHICLE_SETTINGS", null);

            if (vehicleSettingsJSON != null) {
                JSONObject json = (JSONObject) new JSONTokener(vehicleSettingsJSON).nextValue();
                vehicleSettings = new VehicleSettings(
                        JSONEntity.parseSimpleMapEntity(
                                VehicleSettings.getEntityMap(json.getString("batteryCapacity"), json.getString("minCurrent"),
                                        json.getString("maxCurrent"), json.getString("phases"))));
            }
        } catch (Exception ignore) {
        }
        return vehicleSettings;
    }

    public FilterCriteria getFilterCriteria() {
        FilterCriteria filterCriteria = null;
        String criteriaStr = getPreferences().getString("FILTER_CRITERIA", null);
        if (criteriaStr != null) {
            // Once any criteria string has been seen, the flag is set so a later removal of the
            // string is not undone by re-storing the default.
            getPreferenceEditor().putBoolean("FILTER_CRITERIA_DEFAULT_AT_START", true).commit();
            filterCriteria = new FilterCriteria(this, criteriaStr);
        } else {
            // Trace: on first use neither key exists, so the default string is stored and parsed;
            // if the criteria key is later removed while the flag is true, this returns null.
            boolean defaultAtStart = getPreferences().getBoolean("FILTER_CRITERIA_DEFAULT_AT_START", false);

            if (!defaultAtStart) {
                // default criteria string, stored on first use
                criteriaStr = "false,,false,false,,FREE_ACCESS,false,false";
                getPreferenceEditor().
                        putBoolean("FILTER_CRITERIA_DEFAULT_AT_START", true).
                        putString("FILTER_CRITERIA", criteriaStr).
                        commit();

                filterCriteria = new FilterCriteria(this, criteriaStr);
            }
        }
        return filterCriteria;
    }

    public boolean credentialsSaved() {
        // Both the user's opt-in flag and a parseable stored entry are needed; a corrupt entry
        // parses to the empty credentials and counts as not saved.
        return useSavedCredentials() && !getCredentials().equals(Constants.EMPTY_CREDENTIALS);
    }

    public void clearCredentials() {
        // Only the stored credentials are removed; the saved-credentials flag keeps its value.
        getPreferenceEditor().remove("EKWH_CREDENTIALS").commit();
        hideLogo();
    }

    public boolean useSavedCredentials() {
        return getPreferences().getBoolean("EKWH_USE_SAVED_CREDENTIALS", false);
    }

    public boolean isPreAuthenticationEnabled() {
        // Unlike the other flags this defaults to true when never set.
        return getPreferences().getBoolean("EKWH_USE_PRE_AUTHENTICATION", true);
    }

    public boolean showMileageDialog() {
        return getPreferences().getBoolean("EKWH_SHOW_MILEAGE_DIALOG", false);
    }

    public boolean isFavourite(Charger charger) {
        boolean res = false;
        if (charger != null) {
            // Favourites are keyed by charger name; a null charger gives false without a query.
            FavouriteCharger favCharger = getDbHelper().getFavouritesDao().queryForId(charger.getName());
            if (favCharger != null) {
                res = true;
            }
        }
        return res;
    }

    @Override
    public void startUseCase(UseCase item, boolean popBackStack) {
        BaseFragment targetFragment = null;
        boolean ok = true;
        switch (item) {
            case CURRENT_CHARGING_SESSIONS:
                // With no session rows a toast is shown and ok turns false; the fragment built
                // below is then discarded.
                if (!currentSessionExists()) {
                    showToast(R.string.SES_NO_CURRENT_SESSIONS, Toast.LENGTH_SHORT, false);
                    ok = false;
                }

                targetFragment = new CurrentSessionsScreen(item);
                break;

            case FIND_CHARGE_POINTS:
                // The finder screen opens only when the network and Play services are available.
                ok = isMapAvailable();

                targetFragment = new ChargerFinderScreen(item);
                break;

            case ACTIVATE:
                targetFragment = new SelectChargePointScreen(item);
                break;

            case SETTINGS:
                targetFragment = new SettingsScreen(item);
                break;

            // START_SCREEN and UNKNOWN leave targetFragment null, so nothing is shown and the side
            // menu stays open.
            default:
        }

        if (!ok) {
            // The side menu is closed only when a screen was refused.
            closeSideMenu();
        }

        if (ok && targetFragment != null) {
            if (popBackStack) {
                // When asked, the stack is cleared first so the new screen sits directly above the
                // root.
                popWholeBackStack();
            }
            replaceFragment(targetFragment, true);
        }
    }

    public boolean isMapAvailable() {
        boolean ok = true;
        // A missing network shows a toast and makes the map unavailable.
        if (!isNetworkAvailable()) {
            showNetworkUnavailableToast();
            ok = false;
        }

        // A missing location provider only shows a notification; it does not make the map
        // unavailable.
        if (!isAnyLocationProviderAvailable()) {
            showLocationProviderNotification();
        }

        // Missing Play services make the map unavailable without showing a message here.
        if (!isGooglePlayServicesAvailable()) {
            ok = false;
        }

        return ok;
    }

    public boolean currentSessionExists() {
        // Counts every row in the sessions table, including reservation rows, so a reservation
        // alone also enables the current-sessions button.
        return getDbHelper().getSessionsDao().countOf() > 0;
    }

    public void processSession(Session session) {
        RuntimeExceptionDao<Session, String> sessionsDao = getDbHelper().getSessionsDao();

        // Looked up by id to choose between insert and update.
        Session sessionDb = sessionsDao.queryForId(session.getId());

        if (sessionDb == null) {
            sessionsDao.create(session);
        } else {
            sessionsDao.update(session);
        }

        // After storing the session, reservation rows for the same charge point are deleted.
        MainActivity.processReservationSession(getBaseContext(), session.getChargePointName());
    }

    /**
     * Static so it can run with only a Context; it takes the shared DatabaseHelper and releases it
     * again. Returns true if at least one reservation row was deleted.
     */
    public static boolean processReservationSession(Context context, String cpName) {
        boolean reservationFound = true;
        // A template row: the DAO matches stored rows on the template's set fields, here the
        // charge point name and the reserved flag.
        Session reservation = new Session();
        reservation.setChargePointName(cpName);
        reservation.setReserved(true);

        RuntimeExceptionDao<Session, String> sessionsDao = OpenHelperManager.getHelper(context, DatabaseHelper.class)
                .getSessionsDao();
        List<Session> reservations = sessionsDao.queryForMatching(reservation);

        for (Session res : reservations) {
            sessionsDao.delete(res);
        }
        // Each getHelper call must be paired with releaseHelper; release runs after the deletes
        // and before the result is computed.
        OpenHelperManager.releaseHelper();

        if (reservations.isEmpty()) {
            reservationFound = false;
        }

        return reservationFound;
    }

    public String getPushRegistrationId() {

        String registrationId = getPreferences().getString("EKWH_PUSH_REGISTRATION_ID", "");
        if (registrationId.isEmpty()) {
            Log.i("ekwh", "Registration not found.");
            return "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = getPreferences().getInt("EKWH_APPLICATION_VERSION", Integer.MIN_VALUE);
            int currentVersion = getAppVersion();
            if (registeredVersion != currentVersion) {
                Log.i("ekwh", "App version changed.");
                // The stale id stays in preferences; it is only replaced when a new registration
                // succeeds.
                return "";
            }
        }

        return registrationId;
    }


    private int getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found, so this failure is turned into an
            // unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    public String getVersionName() {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }


    private void storePushRegistrationId(String regId) {
        int appVersion = getAppVersion();
        Log.i("ekwh", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = getPreferenceEditor();
        editor.putString("EKWH_PUSH_REGISTRATION_ID", regId);
        // The version is stored next to the id so getPushRegistrationId can reject the id after an
        // app update.
        editor.putInt("EKWH_APPLICATION_VERSION", appVersion);
        editor.commit();

        // Subscribes at once instead of waiting for the next onResume.
        subscribeWithToken(regId);
    }

    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // An IOException leaves msg empty. An empty id is not stored, so the next onCreate
                // tries to register again.
                String msg = "";
                try {
                    // gcm stays null when Play services were unavailable in onCreate, so an
                    // instance is requested again here.
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(MainActivity.this);
                    }
                    if (gcm != null) {
                        // register blocks on network I/O, which is why it runs in doInBackground.
                        msg = gcm.register("GCM_SENDER_ID_PLACEHOLDER");
                    }
                } catch (IOException ex) {
                    Log.e("ekwh", "", ex);
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String pushRegistrationId) {
                Log.i("ekwh", "Acquired Push Id: " + pushRegistrationId);
                // Runs on the main thread; an empty result stores nothing.
                if (!pushRegistrationId.isEmpty()) {
                    storePushRegistrationId(pushRegistrationId);
                }
            }
        }.execute();
    }

    public void updateSessionAndShow(String id, String pushNotificationType) {

        Session sessionDb = getDbHelper().getSessionsDao().queryForId(id);
        // An ended-session push for a session with no local row only shows a toast and sends no
        // request.
        if ("CHARGE_SESSION_ENDED".equals(pushNotificationType) && sessionDb == null) {

            showToast(R.string.MSG_SESSION_EXPIRED, Toast.LENGTH_LONG, false);
        } else {
            SessionGetRequest sessionGetRequest = new SessionGetRequest.Builder().sessionId(id).build();
            new ProcessSession(pushNotificationType).execute(sessionGetRequest);
        }
    }

    private class ProcessSession extends RestAsyncTask<SessionGetRequest, SessionResponse> {

        /**
         * Push notification type from the intent extras; may be null.
         */
        private final String notificationType;

        private ProcessSession(String notificationType) {
            // Shows a progress overlay while the session is fetched.
            super(MainActivity.this, BaseAsyncTask.Type.PROGRESS_OVERLAY);

            this.notificationType = notificationType;
        }

        @Override
        protected SessionResponse doInBack(RestClient client, SessionGetRequest param) {
            return param.execute(client);
        }

        @Override
        protected void onRestPostSuccessExe(SessionResponse model) {

            ChargingSession chSess = model.getChargingSession();

            RuntimeExceptionDao<Session, String> sessionsDao = MainActivity.this.getDbHelper().getSessionsDao();

            boolean sessionEnded = "CHARGE_SESSION_ENDED".equals(notificationType);
            // For an ended session only an existing row is updated; no new row is created for it.
            if (sessionEnded) {
                Session sessionDb = sessionsDao.queryForId(chSess.getId());
                if (sessionDb != null) {
                    Session session = Session.getSession(chSess);
                    // The coupon duration is copied from the stored row so the update keeps the
                    // stored value instead of the one from the server session.
                    session.setCouponDuration(sessionDb.getCouponDuration());
                    sessionsDao.update(session);
                }
            } else {

                Session session = Session.getSession(chSess);
                // Any other notification type inserts or updates the session whenever the
                // conversion returns a row.
                if (session != null) {
                    sessionsDao.createOrUpdate(session);
                }
            }

            // The detail screen opens after every successful fetch, even when an ended session had
            // no local row to update.
            SessionDetailScreen sessionDetail = new SessionDetailScreen(UseCase.UNKNOWN);
            sessionDetail.getArguments().putString("EKWH_SESSION_ID", chSess.getId());
            sessionDetail.getArguments().putString("pushNotificationType", notificationType);
            sessionDetail.getArguments().putBoolean("EKWH_SESSION_TERMINATED", chSess.isTerminated());
            MainActivity.this.replaceFragment(sessionDetail, true);
        }

        @Override
        protected void onRestPostFailureExe(SessionResponse model) {

            // Only a 404 status shows the expired toast, and only while the activity is still
            // attached; other failures show nothing here.
            if (getBaseActivity() != null && model.getStatusCode() == 404) {
                MainActivity.this.showToast(R.string.MSG_SESSION_EXPIRED, Toast.LENGTH_LONG, false);
            }
        }
    }


    /**
     * Sends the push-token subscription without a progress overlay; the response is not used.
     */
    private class ProcessSubscription extends RestAsyncTask<EKAnnouncementSubscriptionRequest, EKAnnouncementSubscriptionResponse> {

        private ProcessSubscription() {
            super(MainActivity.this, BaseAsyncTask.Type.PROGRESS_NONE);
        }

        @Override
        protected EKAnnouncementSubscriptionResponse doInBack(RestClient client, EKAnnouncementSubscriptionRequest param) {
            return param.execute(client);
        }

        @Override
        protected void onRestPostSuccessExe(EKAnnouncementSubscriptionResponse model) {

        }

        @Override
        protected void onRestPostFailureExe(EKAnnouncementSubscriptionResponse model) {

        }
    }

}
