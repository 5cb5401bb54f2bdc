/*
 * Reply from a card payment call. Its body fields use lowercase keys such as "errorcode" and
 * "txid" and are read from the entity on demand. Success depends on the HTTP status rather than a
 * success flag in the body.
 */
package ekwh.model.response;

@SuppressWarnings("WeakerAccess")
public class CreditCardPaymentResponse extends BaseResponse {
	public static final String APPROVED_RESPONSE_STATUS = "APPROVED";
	public static final String ERROR_RESPONSE_STATUS = "ERROR";
	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorcode";
	private static final String CUSTOMER_MESSAGE = "customermessage";
	private static final String ERROR_MESSAGE = "errormessage";
	private static final String USER_ID = "userid";
	private static final String TRANSACTION_ID = "txid";

	protected CreditCardPaymentResponse(Builder b) {
		super(b);
	}

	@Override
	protected boolean isResponseSuccess() {
		// Only status 200 counts. A 200 reply whose body status is ERROR still passes isSuccess,
		// and the body status can be seen only through getResponseStatus.
		return getStatusCode() == 200;
	}

	public String getResponseStatus() {
		return getString(STATUS);
	}

	public int getErrorCode() {
		return getInteger(ERROR_CODE);
	}

	public String getCustomerMessage() {
		return getString(CUSTOMER_MESSAGE);
	}

	public String getErrorMessage() {
		return getString(ERROR_MESSAGE);
	}

	public String getUserId() {
		return getString(USER_ID);
	}

	public String getTransactionId() {
		return getString(TRANSACTION_ID);
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public CreditCardPaymentResponse build() {
			return new CreditCardPaymentResponse(this);
		}
	}
}
