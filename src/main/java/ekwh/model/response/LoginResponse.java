/*
 * Reply to a login. It exposes contract details and the booking flag from the entity, plus nested
 * constraints that are parsed once and cached. It also holds a logo byte array that the entity
 * never fills. The logo stays null until setLogo stores bytes, while getLogoUrl only reads a
 * string.
 */
package ekwh.model.response;

import ekwh.model.Credentials;

@SuppressWarnings("WeakerAccess")
public class LoginResponse extends BaseResponse {
	public static final String CONTRACT_ID = "contractId";
	public static final String LOGO_URL = "logoUrl";
	public static final String CONTRACT_PROVIDER = "contractProvider";
	public static final String BOOKING_AUTHORIZED = "bookingAuthorized";
	public static final String CONSTRAINTS = "constraints";
	private Credentials.Constraints constraints;
	private byte[] logo;

	public LoginResponse(Builder builder) {
		super(builder);
	}

	public String getContractId() {
		return getString(CONTRACT_ID);
	}

	public String getContractProvider() {
		return getString(CONTRACT_PROVIDER);
	}

	public String getLogoUrl() {
		return getString(LOGO_URL);
	}
	
	public boolean isBookingAuthorized() {
		return getBoolean(BOOKING_AUTHORIZED);
	}
	
	public byte[] getLogo() {
		return this.logo;
	}

	public void setLogo(byte[] logo) {
		this.logo = logo;
	}

	public Credentials.Constraints getConstraints() {
		// Parsed on the first call that finds the key. Without the key, null is returned and the
		// lookup repeats on each call.
		if (constraints == null && entity.has(CONSTRAINTS)) {
			constraints = new Credentials.Constraints(entity.getEntity(CONSTRAINTS));
		}
		return this.constraints;
	}
	
	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public LoginResponse build() {
			return new LoginResponse(this);
		}
	}
}
