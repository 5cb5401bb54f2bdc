/*
 * Wraps an activation reply. The charge time and session id are read from the parsed entity held
 * by BaseResponse each time they are asked for. The nested payment request config is parsed on
 * first access and cached in a field. Instances come only from the nested Builder.
 */
package ekwh.model.response;

import ekwh.model.PayOneRequestConfig;

@SuppressWarnings("WeakerAccess")
public class ActivationResponse extends BaseResponse {
	private static final String PAY_ONE_REQUEST_CONFIG = "payOneRequestConfig";
	private static final String CHARGE_TIME_MINUTES = "chargeTimeMinutes";
	private static final String SESSION_ID = "sessionId";
	private PayOneRequestConfig payOneRequestConfig;

	private ActivationResponse(Builder b) {
		super(b);
	}

	public PayOneRequestConfig getPayOneRequestConfig() {
		if (payOneRequestConfig == null && entity.has(PAY_ONE_REQUEST_CONFIG)) {
			payOneRequestConfig = new PayOneRequestConfig(entity.getEntity(PAY_ONE_REQUEST_CONFIG));
		}
		return payOneRequestConfig;
	}

	public String getSessionId() {
		return getString(SESSION_ID);
	}

	public int getChargeTimeMinutes() {
		return getInteger(CHARGE_TIME_MINUTES);
	}

	public String getFormattedChargeTime() {
		// Gives an HH:MM:00 string. For example, 135 minutes gives hours 2 and minutes 15, printed
		// as "02:15:00". Hours of 100 or more print with all their digits.
		int minutes = getChargeTimeMinutes() % 60;
		int hours = getChargeTimeMinutes() / 60;
		return (hours < 10 ? "0" + hours : hours) + ":" + (minutes < 10 ? "0" + minutes : minutes) + ":00";
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public ActivationResponse build() {
			return new ActivationResponse(this);
		}
	}
}
