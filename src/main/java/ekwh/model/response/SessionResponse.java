/*
 * Reply holding one charging session, built from the nested "session" entity on first access and
 * cached. There is no has() check, so what happens without the key depends on Entity.getEntity.
 */
package ekwh.model.response;

import ekwh.model.ChargingSession;

@SuppressWarnings("WeakerAccess")
public class SessionResponse extends BaseResponse {
	private static final String SESSION = "session";
	private ChargingSession chargingSession;
	
	public SessionResponse(Builder builder) {
		super(builder);
	}

	public ChargingSession getChargingSession() {
		if (chargingSession == null) {
			chargingSession = new ChargingSession(entity.getEntity(SESSION));
		}
		return chargingSession;
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public SessionResponse build() {
			return new SessionResponse(this);
		}
	}
}
