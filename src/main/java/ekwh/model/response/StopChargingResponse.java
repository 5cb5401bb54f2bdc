/*
 * Reply to a stop-charging call. It exposes the session id, read from the entity on every call,
 * and success comes from the inherited "success" flag.
 */
package ekwh.model.response;

@SuppressWarnings("WeakerAccess")
public class StopChargingResponse extends BaseResponse {
	private static final String SESSION_ID = "sessionId";
	
	public StopChargingResponse(Builder builder) {
		super(builder);
	}

	public String getSessionId() {
		return getString(SESSION_ID);
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public StopChargingResponse build() {
			return new StopChargingResponse(this);
		}
	}
}
