/*
 * REST task behind a progress overlay that sends a contract activation request. On success it
 * shows a session-acquired toast and chains into a session detail fetch for the returned session
 * id. Subclasses supply the SessionDetailTask, so they decide which fragment the detail step runs
 * under.
 */
package com.miderex.emobility.ekwh.component;

import android.widget.Toast;

import com.miderex.emobility.ekwh.MainActivity;
import com.miderex.emobility.ekwh.R;
import com.miderex.emobility.ekwh.base.BaseAsyncTask;
import com.miderex.emobility.ekwh.base.RestAsyncTask;
import com.miderex.emobility.ekwh.http.RestClient;

import ekwh.model.request.ContractActivationRequest;
import ekwh.model.request.SessionGetRequest;
import ekwh.model.response.ActivationResponse;

public abstract class StartChargingTask extends RestAsyncTask<ContractActivationRequest, ActivationResponse>
{

	protected StartChargingTask(MainActivity mainActivity)
	{
		super(mainActivity, BaseAsyncTask.Type.PROGRESS_OVERLAY);
	}

	@Override
	protected ActivationResponse doInBack(RestClient client,
			ContractActivationRequest param) {
		return param.execute(client);
	}
	
	@Override
	protected void onRestPostSuccessExe(ActivationResponse activationResponse) {
        if (getBaseActivity() != null) {
            getBaseActivity().showToast(R.string.MSG_SESSION_ACQUIRED, Toast.LENGTH_LONG, false);
        }
        // Unlike the toast, this chain runs even when no activity is attached.
        String sessionId = activationResponse.getSessionId();
        SessionGetRequest sessionGetRequest = new SessionGetRequest.Builder().sessionId(sessionId).build();
        
        SessionDetailTask sessionDetailTask = getSessionDetailTask();
        sessionDetailTask.execute(sessionGetRequest);
    }
	
	/**
	 * Called once per successful activation; the returned task is executed at once with the new
	 * session id.
	 */
	public abstract SessionDetailTask getSessionDetailTask();
}
