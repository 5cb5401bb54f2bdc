/*
 * Shows one charging session, with its duration, consumption, status, coupon, load-management
 * profile and charge point address, and lets the user refresh or stop it. loadSession picks the
 * session from the fragment arguments, reading the local sessions table through the DAO, and must
 * run before updateView and updateProfile, which both read chargingSession. The refresh, stop and
 * reconfigure REST tasks write their results back into the chargingSession field and the database
 * row. Each then triggers a view update or a new screen. A successful stop deletes the database
 * row and opens a fresh instance of this screen in a stopped state, with the deleted row passed
 * along.
 */
package com.miderex.emobility.ekwh.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.InfoDialog;
import com.miderex.emobility.ekwh.component.LoadManagedDialog;
import com.miderex.emobility.ekwh.data.FuelType;
import com.miderex.emobility.ekwh.data.Session;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.ChargingSession;
import ekwh.model.Co2Savings;
import ekwh.model.Profile;
import ekwh.model.request.ReconfigureRequest;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.request.StopChargingRequest;
import ekwh.model.response.ReconfigureResponse;
import ekwh.model.response.SessionResponse;

import java.text.DateFormat;
import java.util.Date;

public class SessionDetailScreen extends BaseFragment implements View.OnClickListener {

    private TextView  duration;
    private TextView  consumption;
    private TextView  status;
    private TextView  lastRefresh;
    /**
     * Database row for the session, or null when no row exists for its id.
     */
    private Session   session;
    /**
     * Row handed over in the arguments; updateView falls back to it when the database has no row,
     * for example after a stop deleted it.
     */
    private Session   oldSession;
    private Button    stop;

    private ImageButton             refresh;

    /**
     * Session state as last received from the backend or rebuilt from the row; most methods
     * dereference it, so they need loadSession to have set it.
     */
    private ChargingSession chargingSession;

    private RelativeLayout couponWrapper;
    private ImageView      profileDialog;
    private RelativeLayout profileContainer;
    /**
     * Departure time of a load-managed session; the profile dialog is seeded with it.
     */
    private Date           departure;



    public SessionDetailScreen(UseCase useCase) {
        super(useCase);
    }

    /**
     * No-argument form that falls back to UseCase.UNKNOWN.
     */
    public SessionDetailScreen() {
        super(UseCase.UNKNOWN);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.screen_session_detail, container, false);
        this.init(v, savedInstanceState);
        return v;
    }


    private void init(final View v, final Bundle savedInstanceState) {
        this.getBaseActivity().setTitle(R.string.CHEV_PROC_TTL);
        // The timestamp view is looked up first because updateLastRefresh writes into it straight
        // away.
        this.lastRefresh = (TextView) v.findViewById(R.id.tv_last_refresh);

        this.updateLastRefresh();

        this.refresh = (ImageButton) v.findViewById(R.id.btn_refresh_activation);
        this.stop = (Button) v.findViewById(R.id.btn_stop);
        this.couponWrapper = (RelativeLayout) v.findViewById(R.id.rl_coupon_wrapper);
        this.duration = (TextView) v.findViewById(R.id.tv_duration);
        this.consumption = (TextView) v.findViewById(R.id.tv_consumption);
        this.status = (TextView) v.findViewById(R.id.tv_status);
        this.profileDialog = (ImageView) v.findViewById(R.id.iv_profile_dialog);
        this.profileContainer = (RelativeLayout) v.findViewById(R.id.rl_profile_container);
        final ImageView consumptionInfo = (ImageView) v.findViewById(R.id.iv_consumption_info);

        consumptionInfo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                try {
                    // Any failure here, such as missing savings data or a fuel type name that
                    // FuelType.valueOf does not know, ends in the catch below, which only logs it
                    // and shows no dialog.
                    final Co2Savings co2Savings = SessionDetailScreen.this.getBaseActivity().getCo2Savings();
                    // The saving is computed from the session's plain consumption; the other
                    // format arguments are turned into strings by appending an empty string.
                    final String text = SessionDetailScreen.this.getString(R.string.CHEV_PROC_LBL_CONSUMPTION_INFO,
                            co2Savings.getSaving(SessionDetailScreen.this.chargingSession.getConsumptionPlain()), co2Savings.getConsumptionFuel() + "", co2Savings.getCo2Fuel() + "",
                            co2Savings.getConsumptionElectric() + "", co2Savings.getCo2Electric() + "", SessionDetailScreen.this.getString(FuelType.valueOf(co2Savings.getFuelType()).getResId()));
                    new InfoDialog(text).show(SessionDetailScreen.this.getFragmentManager(), InfoDialog.class.getSimpleName());
                } catch (final Exception e) {
                    Log.e("ekwh", "", e);
                }
            }

        });

        this.oldSession = (Session) this.getArguments().getSerializable("EKWH_SESSION");
        // A screen opened after a stop hides both buttons and gets no click listeners, so the
        // stopped session cannot be refreshed or stopped again.
        if (this.getArguments().getBoolean("EKWH_SESSION_STOPPED", false)) {
            this.refresh.setVisibility(View.GONE);
            this.stop.setVisibility(View.GONE);
        } else {
            this.refresh.setOnClickListener(this);
            this.stop.setOnClickListener(this);
        }
        // Order matters here: loadSession fills chargingSession and session, which updateView,
        // updateProfile and the address block below all read.
        this.loadSession();
        this.updateView();
        this.updateProfile();
        final LinearLayout cpAndAddress = (LinearLayout) v.findViewById(R.id.cp_and_address_inc);
        // Without a session the address fields keep their layout defaults.
        if (this.chargingSession != null) {
            ((TextView) cpAndAddress.findViewById(R.id.tv_cp_name)).setText(this.chargingSession.getChargePointName());
            ((TextView) cpAndAddress.findViewById(R.id.tv_street)).setText(this.chargingSession.getCharger().getStreet());
            ((TextView) cpAndAddress.findViewById(R.id.tv_zip_city)).setText(this.chargingSession.getCharger().getZipCodeAndCity());
        }
    }


    private void updateLastRefresh() {
        final Date now = new Date();
        // Short date and medium time in the device locale, joined by a space.
        final String lastRef = DateFormat.getDateInstance(DateFormat.SHORT).format(now) + " " + DateFormat.getTimeInstance(DateFormat.MEDIUM).format(now);
        this.lastRefresh.setText(lastRef);
    }


    private void updateProfile() {
        if (this.chargingSession != null) {
            final Profile profile = this.chargingSession.getProfile();
            // A null or DEFAULT profile hides the container. LOAD_MANAGED shows it. Any other
            // profile leaves its visibility unchanged.
            if (profile != null && !profile.equals(Profile.DEFAULT)) {
                if (profile.equals(Profile.LOAD_MANAGED)) {
                    this.profileContainer.setVisibility(View.VISIBLE);
                    this.departure = this.chargingSession.getDeparture();
                    // Without a departure time the container is shown but the dialog icon gets no
                    // click listener.
                    if (this.departure != null) {
                        this.profileDialog.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                final LoadManagedDialog ld = new LoadManagedDialog(SessionDetailScreen.this.getBaseActivity(), SessionDetailScreen.this.departure.getTime());
                                ld.setOnActionListener(new LoadManagedDialog.OnActionListener() {

                                    /**
                                     * checks if the user changed the departure time or switched off load management
                                     */
                                    @Override
                                    public void onAction(final LoadManagedDialog loadManagedDialog) {
                                        final String sessionId = SessionDetailScreen.this.chargingSession.getId();
                                        ReconfigureRequest.Builder builder = null;
                                        // Three outcomes: still load-managed with a changed date
                                        // sends the new departure; load management switched off
                                        // resets the profile to DEFAULT; still load-managed with
                                        // an unchanged date leaves builder null, so no request is
                                        // sent.
                                        if (loadManagedDialog.isLoadManaged() && loadManagedDialog.dateWasChanged()) {
                                            builder = new ReconfigureRequest.Builder();
                                            builder.sessionId(sessionId).profile(Profile.LOAD_MANAGED).departure(loadManagedDialog.getNewDeparture());
                                        } else if (!loadManagedDialog.isLoadManaged()) {
                                            builder = new ReconfigureRequest.Builder();
                                            builder.sessionId(sessionId).profile(Profile.DEFAULT);
                                        }
                                        if (builder != null) {
                                            final ReconfigureSession reconfigure = new ReconfigureSession();
                                            // On success ReconfigureSession calls refreshSession,
                                            // so the screen reloads the reconfigured session from
                                            // the backend.
                                            reconfigure.execute(builder.build());
                                        }
                                    }

                                });
                                ld.show();
                            }
                        });
                    }
                }
            } else {
                this.profileContainer.setVisibility(View.GONE);
            }
        }
    }

    private void loadSession() {
        boolean deleteSession = false;
        final String newSessionId = this.getArguments().getString("EKWH_SESSION_ID");
        final String notificationType = this.getArguments().getString("pushNotificationType");
        // Defaults to true, so a notification without this flag treats the session as terminated
        // and deletes its row.
        final boolean isTerminated = this.getArguments().getBoolean("EKWH_SESSION_TERMINATED", true);
        final MainActivity activity = this.getBaseActivity();

        RuntimeExceptionDao<Session, String> dao = null;
        try {
            dao = activity.getDbHelper().getSessionsDao();
            if (dao != null) {
                // Without a session id, the session comes serialized in the arguments; this is how
                // the post-stop screen is opened, and its row is deleted only if the backend
                // reports it terminated.
                if (newSessionId == null) {
                    this.chargingSession = (ChargingSession) this.getArguments().getSerializable("EKWH_CURRENT_SESSION");
                    if (this.chargingSession != null) {
                        this.session = dao.queryForId(this.chargingSession.getId());
                        deleteSession = this.chargingSession.isTerminated();
                    }
                } else {
                    // A session-ended notification always rebuilds the session as terminated and
                    // deletes its row; other notifications follow the terminated flag.
                    if ("CHARGE_SESSION_ENDED".equals(notificationType)) {
                        this.session = dao.queryForId(newSessionId);
                        if (this.session != null) {
                            this.chargingSession = Session.getChargingSession(this.session, true);
                            deleteSession = true;
                        }
                    } else {
                        this.session = dao.queryForId(newSessionId);
                        if (this.session != null) {
                            this.chargingSession = Session.getChargingSession(this.session, isTerminated);
                            deleteSession = isTerminated;
                        }
                    }
                }
                // a terminated session is no longer kept in the db
                if (deleteSession) {
                    // Every branch that sets deleteSession has first set chargingSession; the row
                    // is removed after being read, so the screen still shows it this time.
                    dao.deleteById(this.chargingSession.getId());
                }
            }
        } catch (final Exception e) {
            // A failure while reading the database empties the back stack, clears the title and
            // shows a generic error overlay instead of this screen's content.
            if (activity != null) {
                activity.popWholeBackStack();
                activity.setTitle(null);
                activity.showAlertOverlay(this.getString(R.string.ALERT_HEADER_ERROR), this.getString(R.string.MSG_UNKNOWN_ERROR));
                Log.e("ekwh", "", e);
            }
        }
    }


    private void refreshSession() {
        // Needs chargingSession to be set; the response is handled by
        // SessionDetail.onRestPostSuccessExe.
        final SessionGetRequest sessionGetRequest = new SessionGetRequest.Builder().sessionId(this.chargingSession.getId()).build();
        final SessionDetail sessionDetail = new SessionDetail();
        sessionDetail.execute(sessionGetRequest);
    }


    @Override
    public void onClick(final View v) {
        if (v.equals(this.refresh)) {
            this.refreshSession();
        } else if (v.equals(this.stop)) {
            // The dialog cannot be dismissed by back or outside taps; only its two buttons close
            // it.
            new AlertDialog.Builder(this.getActivity()).setCancelable(false).setTitle(R.string.CHEV_PROC_TTL_RLY_STOP).setMessage(R.string.CHEV_PROC_MSG_RLY_STOP)
                    .setPositiveButton(R.string.CHEV_PROC_BTN_RLY_STOP_Y, new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            // The stop request carries the session id plus the contract id and
                            // password from the activity's stored credentials.
                            final StopChargingRequest stopChargingRequest = new StopChargingRequest.Builder().sessionId(SessionDetailScreen.this.chargingSession.getId()).contractId(SessionDetailScreen.this.getBaseActivity().getCredentials().getContractId()).password(SessionDetailScreen.this.getBaseActivity().getCredentials().getPassword()).build();
                            final StopSession stopSession = new StopSession();
                            stopSession.execute(stopChargingRequest);
                        }

                    }).setNegativeButton(R.string.CHEV_PROC_BTN_RLY_STOP_N, new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            dialog.dismiss();
                        }

                    }).create().show();
        }
    }


    /**
     * Fetches the current session from the backend and rewrites the row, view, profile and refresh
     * time on success.
     */
    private class SessionDetail extends RestAsyncTask<SessionGetRequest, SessionResponse> {

        SessionDetail() {
            super(SessionDetailScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_BAR);
        }


        @Override
        protected SessionResponse doInBack(final RestClient restClient, final SessionGetRequest param) {
            return param.execute(restClient);
        }


        @Override
        protected void onPreExe() {
            // Both buttons are disabled while the request runs, so the user cannot start a second
            // refresh or a stop in parallel.
            SessionDetailScreen.this.refresh.setEnabled(false);
            SessionDetailScreen.this.stop.setEnabled(false);
        }


        @Override
        protected void onBeforePostExe(final SessionResponse result) {
            // Both buttons are turned back on here; if the refreshed session is terminated,
            // updateView later hides them.
            SessionDetailScreen.this.refresh.setEnabled(true);
            SessionDetailScreen.this.stop.setEnabled(true);
        }


        @Override
        protected void onRestPostSuccessExe(final SessionResponse sessionResponse) {
            SessionDetailScreen.this.chargingSession = sessionResponse.getChargingSession();
            // Passing false updates the row rather than deleting it, and keeps its coupon
            // duration.
            SessionDetailScreen.this.updateSession(SessionDetailScreen.this.chargingSession, false);
            SessionDetailScreen.this.updateView();
            SessionDetailScreen.this.updateProfile();
            SessionDetailScreen.this.updateLastRefresh();
        }


        @Override
        protected void onRestPostFailureExe(final SessionResponse sessionResponse) {
            if (this.getBaseActivity() != null) {
                // A 404 means the backend no longer knows the session: the local row is removed
                // and the back stack is emptied. Other failure codes get no handling here.
                if (sessionResponse.getStatusCode() == 404) {
                    // session expired on backend
                    this.getBaseActivity().showToast(R.string.MSG_SESSION_EXPIRED, Toast.LENGTH_LONG, false);
                    SessionDetailScreen.this.deleteSession(SessionDetailScreen.this.chargingSession.getId());
                }
            }
        }
    }

    /**
     * Sends a profile or departure change; on success it reloads the session through
     * refreshSession.
     */
    private class ReconfigureSession extends RestAsyncTask<ReconfigureRequest, ReconfigureResponse> {

        ReconfigureSession() {
            super(SessionDetailScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
        }


        @Override
        protected ReconfigureResponse doInBack(final RestClient restClient, final ReconfigureRequest param) {
            return param.execute(restClient);
        }


        @Override
        protected void onRestPostSuccessExe(final ReconfigureResponse reconfigureResponse) {
            if (this.getBaseActivity() != null) {
                SessionDetailScreen.this.refreshSession();
            }
        }

    }

    /**
     * Stops charging and, on success, replaces this screen with a fresh stopped instance.
     */
    private class StopSession extends RestAsyncTask<StopChargingRequest, SessionResponse> {


        StopSession() {
            super(SessionDetailScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
        }


        @Override
        protected SessionResponse doInBack(final RestClient restClient, final StopChargingRequest param) {
            return param.execute(restClient);
        }


        @Override
        protected void onRestPostSuccessExe(final SessionResponse stopChargingResponse) {
            if (this.getBaseActivity() != null) {
                SessionDetailScreen.this.chargingSession = stopChargingResponse.getChargingSession();
                // Deletes the row and returns the deleted one, so the new screen can still show
                // its coupon data through the EKWH_SESSION argument.
                final Session oldSession = SessionDetailScreen.this.updateSession(SessionDetailScreen.this.chargingSession, true);
                this.getBaseActivity().popWholeBackStack();
                // The new screen gets no session id, so its loadSession takes the
                // serialized-session path, finds no row and still shows the stopped session.
                final SessionDetailScreen detailScreen = new SessionDetailScreen(UseCase.UNKNOWN);
                detailScreen.getArguments().putSerializable("EKWH_CURRENT_SESSION", SessionDetailScreen.this.chargingSession);
                detailScreen.getArguments().putSerializable("EKWH_SESSION", oldSession);
                detailScreen.getArguments().putBoolean("EKWH_SESSION_STOPPED", true);
                this.getBaseActivity().replaceFragment(detailScreen, true);
            }
        }


        @Override
        protected void onRestPostFailureExe(final SessionResponse stopChargingResponse) {
            if (this.getBaseActivity() != null) {
                if (stopChargingResponse.getStatusCode() == 404) {
                    // session expired on backend
                    this.getBaseActivity().showToast(R.string.MSG_SESSION_EXPIRED, Toast.LENGTH_LONG, false);
                    SessionDetailScreen.this.deleteSession(SessionDetailScreen.this.chargingSession.getId());
                }
            }
        }

    }


    private void updateView() {
        if (this.chargingSession != null) {
            this.duration.setText(this.chargingSession.getDuration());
            // The consumption value is shown with a " kWh" suffix.
            this.consumption.setText(this.chargingSession.getConsumption() + " kWh");

            // Once a stop has deleted the row, session is null here and the row passed in the
            // arguments takes its place for the coupon display.
            if (this.session == null && this.oldSession != null) {
                this.session = this.oldSession;
            }
            if (this.session != null && this.session.isCouponActivation()) {
                this.couponWrapper.setVisibility(View.VISIBLE);
                final TextView couponDuration = (TextView) this.couponWrapper.findViewById(R.id.tv_coupon_duration);
                couponDuration.setText(this.session.getCouponDuration());
            } else {
                this.couponWrapper.setVisibility(View.GONE);
            }

            String currentStatus = this.chargingSession.getStatus();
            // A terminated session hides refresh and stop, even if SessionDetail has just
            // re-enabled them.
            if (this.chargingSession.isTerminated()) {
                this.hideControls();
            }

            // A null status shows as empty text; other status values are trimmed before display.
            if (currentStatus == null) {
                currentStatus = "";
            }

            this.status.setText(currentStatus.trim());
        }
    }


    /**
     * Deletes the row if one exists, then pops the whole back stack at once (null name with
     * POP_BACK_STACK_INCLUSIVE), leaving this screen.
     */
    private void deleteSession(final String sessionId) {
        final RuntimeExceptionDao<Session, String> dao = this.getBaseActivity().getDbHelper().getSessionsDao();
        final Session s = dao.queryForId(sessionId);
        if (s != null) {
            dao.delete(s);
        }
        this.getBaseActivity().getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }


    /**
     * updates Session in db synced from backend
     * 
     * @param refreshed the session received from the backend
     * @param delete whether the stored session is deleted instead of updated
     * @return the replaced session (for coupon duration)
     */
    private Session updateSession(final ChargingSession refreshed, final boolean delete) {
        Session replaced = null;
        // Does nothing and returns null when the fragment has no activity or the backend returned
        // no session.
        if (this.getBaseActivity() != null && refreshed != null) {
            final RuntimeExceptionDao<Session, String> dao = this.getBaseActivity().getDbHelper().getSessionsDao();
            replaced = dao.queryForId(refreshed.getId());
            if (replaced != null) {

                if (delete) {
                    dao.delete(replaced);
                } else {
                    // The row is rebuilt from the backend session, and the stored coupon duration
                    // is copied in so the update keeps it.
                    final Session update = Session.getSession(refreshed);
                    // keep the coupon duration of the session stored in the local db
                    update.setCouponDuration(replaced.getCouponDuration());
                    dao.update(update);
                }
            }
            // Controls are hidden on delete even when no row was found.
            if (delete) {
                this.hideControls();
            }
        }
        return replaced;
    }


    private void hideControls() {
        this.refresh.setVisibility(View.GONE);
        this.stop.setVisibility(View.GONE);
    }
}
