/*
 * REST task that runs behind a progress overlay and fetches one charging session. On success it
 * turns the server session into the local Session record and moves onto it any coupon duration
 * stored in preferences. It then hands the record to the activity, clears the back stack and shows
 * a detail screen that carries the server's session object.
 */
package com.miderex.emobility.ekwh.component;

import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.BaseFragment;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.data.Session;
import com.miderex.emobility.ekwh.fragment.SessionDetailScreen;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.ChargingSession;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.response.SessionResponse;

public class SessionDetailTask extends RestAsyncTask<SessionGetRequest, SessionResponse>
{

	/**
	 * Supplies the use case for the detail screen; its activity is read in the constructor, so the
	 * fragment must be attached when the task is built.
	 */
	private BaseFragment baseFragment;
	
	public SessionDetailTask(BaseFragment baseFragment)
	{
		super(baseFragment.getActivity(), BaseAsyncTask.Type.PROGRESS_OVERLAY);
		this.baseFragment = baseFragment;
	}
	
	@Override
	protected SessionResponse doInBack(RestClient client,
			SessionGetRequest param)
	{
		return param.execute(client);
	}

	@Override
	protected void onRestPostSuccessExe(SessionResponse sessionResponse)
	{
		// All success handling is skipped once no activity is attached.
		if(getBaseActivity() != null)
		{
			ChargingSession responseSession = sessionResponse.getChargingSession();
			Session session = Session.getSession(responseSession);
			
			// The coupon time is used once: it is read, copied to this session, then removed with
			// commit so a later session does not inherit it.
			String couponDuration = getBaseActivity().getPreferences().getString("EKWH_COUPON_FORMATTED_TIME", null);
			if(couponDuration != null)
			{
				session.setCouponDuration(couponDuration);
				getBaseActivity().getPreferenceEditor().remove("EKWH_COUPON_FORMATTED_TIME").commit();
			}
			
			getBaseActivity().processSession(session);
			
			SessionDetailScreen screen = new SessionDetailScreen(baseFragment.getUseCase());
			screen.getArguments().putSerializable("EKWH_CURRENT_SESSION", responseSession);
			
			getBaseActivity().popWholeBackStack();
			getBaseActivity().replaceFragment(screen, true);
		}
	}
}
