/*
 * Reply to a booking request. It exposes the charge point name, booking interval and expiry, each
 * read straight from the entity on every call with no caching. The constructor is private, so only
 * the nested Builder creates it.
 */
package ekwh.model.response;

@SuppressWarnings("WeakerAccess")
public class BookingResponse extends BaseResponse {
	private static final String CHARGE_POINT_NAME = "chargePointName";
	private static final String BOOKING_INTERVAL = "bookingInterval";
	private static final String BOOKING_EXPIRES = "bookingExpires";

	private BookingResponse(Builder b) {
		super(b);
	}

	public String getChargePointName() {
		return getString(CHARGE_POINT_NAME);
	}

	public int getBookingInterval() {
		return getInteger(BOOKING_INTERVAL);
	}

	public String getBookingExpires() {
		return getString(BOOKING_EXPIRES);
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public BookingResponse build() {
			return new BookingResponse(this);
		}
	}
}
