/*
 * Payment reply passed on mostly raw: the entity's string form, the entity itself and the
 * Content-Type header. Success depends only on an HTTP 200 status.
 */
package ekwh.model.response;

import ekwh.model.Entity;

public class PayPalPaymentResponse extends BaseResponse {
	private static final String STATUS = "status";
	private static final String ERROR_CODE = "errorcode";
	private static final String CUSTOMER_MESSAGE = "customermessage";
	private static final String ERROR_MESSAGE = "errormessage";

	protected PayPalPaymentResponse(Builder b) {
		super(b);
	}

	@Override
	protected boolean isResponseSuccess() {
		return getStatusCode() == 200;
	}

	public String getContent() {
		return getEntity().toString();
	}

	public Entity getSourceEntity() {
		return getEntity();
	}

	public String getContentType() {
		// The lookup uses the exact key in a plain LinkedHashMap, so a header stored with
		// different letter case is not found.
		return getResponseHeaders().get("Content-Type");
	}

	public enum ResponseStatus {
		VALID, INVALID, APPROVED, REDIRECT, ERROR, UNKNOWN
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		public PayPalPaymentResponse build() {
			return new PayPalPaymentResponse(this);
		}
	}
}
