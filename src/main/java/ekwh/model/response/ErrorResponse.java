/*
 * Uniform view of a failed reply, usually made by BaseResponse.getErrorResponse copying another
 * response's state. The code, fault and type getters check a communication fault first, then an
 * unparseable body, and only then the fields of the parsed error entity. Message, context and path
 * check only for an unparseable body.
 */
package ekwh.model.response;

public class ErrorResponse extends BaseResponse {
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_TYPE = "errorType";
	public static final String FAULT_TYPE = "faultType";
	public static final String FAULT = "fault";
	public static final String MESSAGE = "message";
	public static final String PATH = "path";
	public static final String CONTEXT = "context";
	public static final String QUERY_PARAMS = "queryParams";
	public static final String PARAMETERS = "parameters";

	ErrorResponse(Builder builder) {
		super(builder);
	}

	@Override
	protected boolean isResponseSuccess() {
		// Always false, so an ErrorResponse never reports success, even when its copied entity
		// carries a true success flag.
		return false;
	}

	public String getMessage() {
		return unparseableEntity != null ? unparseableEntity : getString(MESSAGE);
	}

	public String getContext() {
		// An unparseable body has no context field, so the request URI is reported instead. This
		// needs the request to have been set on the builder.
		return unparseableEntity != null ? request.getUri().toString() : getString(CONTEXT);
	}

	public String getPath() {
		return unparseableEntity != null ? request.getUri().toString() : getString(PATH);
	}

	public int getErrorCode() {
		// A fault gives its ordinal; for example, SSL_ERROR gives 1. An unparseable body gives 0,
		// the same number as TIMED_OUT.
		return communicationFault != null ? communicationFault.ordinal() : unparseableEntity != null ? 0 : getInteger(ERROR_CODE);
	}

	public String getFault() {
		return communicationFault != null ? communicationFault.name() : unparseableEntity != null ? "UnparseableEntity" : getString(FAULT);
	}

	public String getFaultType() {
		return communicationFault != null  ? "CommunicationFault" : unparseableEntity != null ? "ParseFault" : getString(FAULT_TYPE);
	}

	public String getErrorType() {
		return communicationFault != null  ? "CommunicationFault" : unparseableEntity != null ? "ParseFault" : getString(ERROR_TYPE);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("ErrorResponse {");
		sb.append("responseSuccess=").append(isResponseSuccess());
		sb.append(", message='").append(getMessage()).append('\'');
		sb.append(", context='").append(getContext()).append('\'');
		sb.append(", path='").append(getPath()).append('\'');
		sb.append(", errorCode=").append(getErrorCode());
		sb.append(", fault='").append(getFault()).append('\'');
		sb.append(", faultType='").append(getFaultType()).append('\'');
		sb.append(", errorType='").append(getErrorType()).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public static class Builder extends BaseResponse.Builder<Builder> {
		@Override
		protected Builder self() {
			return this;
		}

		/**
		 * Copies every field of resp, with its headers added into this builder's map. The result
		 * refers to the same request and entity objects as the source.
		 */
		public Builder copy(BaseResponse resp) {
			return statusCode(resp.getStatusCode())
					.request(resp.request)
					.headers(resp.getResponseHeaders())
					.entity(resp.getEntity())
					.unparseableEntity(resp.unparseableEntity)
					.communicationFault(resp.communicationFault);
		}

		public ErrorResponse build() {
			return new ErrorResponse(this);
		}
	}
}
