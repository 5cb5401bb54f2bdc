/*
 * Common base for every reply. It holds the HTTP status code, headers, originating request and
 * parsed entity. It also holds two markers for replies that could not be read: the raw unparseable
 * body and a communication fault. Subclass builders extend the self-typed Builder, so chained
 * setters return the concrete builder type. The response takes all builder state when it is
 * constructed. Success needs both markers to be unset and the subclass hook isResponseSuccess to
 * agree.
 */
package ekwh.model.response;

import ekwh.model.BaseObject;
import ekwh.model.Entity;
import ekwh.model.request.BaseRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseResponse extends BaseObject {
	public static final String SUCCESS = "success";
	private final int statusCode;
	private final Map<String, String> responseHeaders;
	protected final BaseRequest request;
	protected final String unparseableEntity;
	protected final CommunicationFault communicationFault;

	public BaseResponse(Builder<?> b) {
		super(b.entity);
		this.statusCode = b.statusCode;
		this.request = b.request;
		this.responseHeaders = b.headers;
		this.unparseableEntity = b.unparseableEntity;
		this.communicationFault = b.communicationFault;
	}

	/**
	 * Final, so subclasses can change only the entity check through isResponseSuccess. A fault or
	 * an unparseable body makes this false whatever the entity says.
	 */
	public final boolean isSuccess() {
		return unparseableEntity == null && communicationFault == null && isResponseSuccess();
	}

	protected boolean isResponseSuccess() {
		return getBoolean(SUCCESS);
	}

	public final int getStatusCode() {
		return this.statusCode;
	}

	protected Map<String, String> getResponseHeaders() {
		return this.responseHeaders;
	}

	protected Entity getEntity() {
		return this.entity;
	}

	public ErrorResponse getErrorResponse() {
		if (isSuccess()) {
			throw new IllegalStateException("The request was a success, but error request is queried");
		}
		// Any reply that is not a success is re-wrapped as an ErrorResponse with this response's
		// state. That includes a transport fault with no entity.
		return new ErrorResponse.Builder().copy(this).build();
	}

	@SuppressWarnings({"unchecked", "WeakerAccess", "unused"})
	public abstract static class Builder<B extends Builder<B>> {
		private int statusCode;
		private BaseRequest request;
		// Insertion-ordered. Calling header() with a name already present replaces its value.
		private Map<String, String> headers = new LinkedHashMap<>();
		private Entity entity;
		private String unparseableEntity;
		private CommunicationFault communicationFault;

		protected abstract B self();

		public B statusCode(int statusCode) {
			this.statusCode = statusCode;
			return self();
		}

		public B header(String name, String value) {
			this.headers.put(name, value);
			return self();
		}

		public B request(BaseRequest request) {
			this.request = request;
			return self();
		}

		protected B headers(Map<String, String> headers) {
			this.headers.putAll(headers);
			return self();
		}

		public B entity(Entity e) {
			this.entity = e;
			return self();
		}

		public B unparseableEntity(String entityBody) {
			this.unparseableEntity = entityBody;
			return self();
		}

		public B communicationFault(CommunicationFault fault) {
			this.communicationFault = fault;
			return self();
		}
	}
}
