/*
 * Lists the charging sessions stored in the local ORMLite table and rebuilds the list on every
 * resume. Tapping a session that is not reserved fetches its details from the server, refreshes
 * the stored row and opens the detail screen. Tapping a reserved session loads its charger by
 * charge point name and opens activation type selection. A long press asks for confirmation and
 * then deletes the local row; a 404 reply to a detail fetch deletes it as well.
 */
package com.miderex.emobility.ekwh.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.UseCase;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.component.ChargeSessionArrayAdapter;
import com.miderex.emobility.ekwh.data.Session;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.ChargingSession;
import ekwh.model.request.ChargePointGetRequest;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.response.ChargerResponse;
import ekwh.model.response.SessionResponse;

import java.util.List;

public class CurrentSessionsScreen extends BaseFragment {
	private ListView currentChargingSessions;
	private String sessionId;

	public CurrentSessionsScreen(UseCase useCase) {
		super(useCase);
	}

	public CurrentSessionsScreen() {
		super(UseCase.UNKNOWN);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.screen_current_charging_sessions, container, false);
		init(view, savedInstanceState);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is rebuilt from the database on each resume, so rows changed or deleted
		// while another screen was shown appear as they are now stored.
		updateProcesses();
	}

	private void updateProcesses() {
		RuntimeExceptionDao<Session, String> sessionDao = getBaseActivity().getDbHelper().getSessionsDao();
		List<Session> sessions = sessionDao.queryForAll();
		currentChargingSessions.setAdapter(new ChargeSessionArrayAdapter(getBaseActivity(), sessions));
	}

	private void init(View view, Bundle savedInstanceState) {
		getBaseActivity().setTitle(R.string.SP_BTN_CURR_PROC);
		currentChargingSessions = (ListView) view.findViewById(R.id.current_charging_sessions);
		currentChargingSessions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int idx, long arg3) {
				Session session = (Session) adapterView.getItemAtPosition(idx);
				if (!session.isReserved()) {
					// The id is kept in a field so the 404 handler in `SessionDetail` knows which
					// row to delete. It holds only the most recently tapped session.
					sessionId = session.getId();
					SessionGetRequest req = new SessionGetRequest.Builder().sessionId(sessionId).build();
					new SessionDetail().execute(req);
				} else {
					new LoadCharger().execute(session.getChargePointName());
				}

			}
		});
		currentChargingSessions.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int idx, long arg3) {
				final Session session = (Session) adapterView.getItemAtPosition(idx);
				// The dialog cannot be cancelled, so only its two buttons close it. It reuses the
				// yes/no labels of the stop confirmation strings.
				new AlertDialog.Builder(getActivity())
						.setCancelable(false)
						.setTitle(R.string.CS_DELETE_SESSION_TTL)
						.setMessage(R.string.CS_DELETE_SESSION_MSG)
						.setPositiveButton(R.string.CHEV_PROC_BTN_RLY_STOP_Y,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										deleteSession(session.getId());
									}
								})
						.setNegativeButton(R.string.CHEV_PROC_BTN_RLY_STOP_N,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create().show();
				// Returning true marks the long press as handled, so the item click listener does
				// not also fire for it.
				return true;
			}
		});
	}

	private void deleteSession(String sessionId) {
		// The row is removed and the list rebuilt only while the fragment is still attached to an
		// activity; a reply that comes later leaves the row to the next tap.
		if (getBaseActivity() != null) {
			RuntimeExceptionDao<Session, String> sessionDao = getBaseActivity().getDbHelper().getSessionsDao();
			sessionDao.deleteById(sessionId);
			currentChargingSessions.setAdapter(new ChargeSessionArrayAdapter(getBaseActivity(), sessionDao
					.queryForAll()));
		}
	}

	/**
	 * Only an existing local row is updated: an unknown id or a null session changes nothing.
	 */
	private void updateSession(ChargingSession cs) {
		if (cs != null) {
			RuntimeExceptionDao<Session, String> sessionDao = getBaseActivity().getDbHelper()
					.getSessionsDao();
			Session session = sessionDao.queryForId(cs.getId());
			if (session != null) {
				Session s = Session.getSession(cs);
				// The fresh `Session` is built from server data, so the stored coupon duration is
				// copied over before the update to keep it.
				s.setCouponDuration(session.getCouponDuration());
				sessionDao.update(s);
			}
		}
	}

	private class SessionDetail extends RestAsyncTask<SessionGetRequest, SessionResponse> {
		private SessionDetail() {
			super(CurrentSessionsScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
		}

		@Override
		protected SessionResponse doInBack(RestClient restClient, SessionGetRequest req) {
			return req.execute(restClient);
		}

		@Override
		protected void onRestPostSuccessExe(SessionResponse data) {
			if (CurrentSessionsScreen.this.getBaseActivity() != null) {
				ChargingSession cs = data.getChargingSession();
				updateSession(cs);

				SessionDetailScreen screen = new SessionDetailScreen(UseCase.UNKNOWN);
				// The server session is passed as is and may be null; `updateSession` has already
				// skipped the database in that case.
				screen.getArguments().putSerializable("EKWH_CURRENT_SESSION", cs);
				getBaseActivity().replaceFragment(screen, true);
			}
		}

		@Override
		protected void onRestPostFailureExe(SessionResponse data) {
			// The server no longer knows this session, so the local copy is removed.
			switch (data.getStatusCode()) {
			case 404:
				deleteSession(sessionId);
				break;
			}
		}
	}

	private class LoadCharger extends RestAsyncTask<String, ChargerResponse> {
		/**
		 * Set in `doInBack` so the success handler can pass the same charge point name on to the
		 * activation screen.
		 */
		private String cpName;

		private LoadCharger() {
			super(CurrentSessionsScreen.this.getBaseActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
		}

		@Override
		protected ChargerResponse doInBack(RestClient restClient, String chargePointName) {
			cpName = chargePointName;
			ChargePointGetRequest request = new ChargePointGetRequest.Builder().chargePoint(chargePointName)
					.build();
			return request.execute(restClient);
		}

		@Override
		protected void onRestPostSuccessExe(ChargerResponse response) {
			if (CurrentSessionsScreen.this.getBaseActivity() != null) {
				ActivationTypeSelectionScreen at = new ActivationTypeSelectionScreen(UseCase.ACTIVATE);
				at.getArguments().putSerializable("EKWH_CHARGER", response.getCharger());
				at.getArguments().putString("EKWH_CHARGE_POINT_NAME", cpName);
				getBaseActivity().replaceFragment(at, true);
			}
		}
	}
}
