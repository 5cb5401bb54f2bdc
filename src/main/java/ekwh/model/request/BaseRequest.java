/*
 * Immutable description of one HTTP call, filled from a builder and tagged with the method its
 * subclass chooses. Each concrete request's execute passes itself to an Executor overload that
 * returns the matching typed response.
 */
package ekwh.model.request;

import ekwh.model.response.BaseResponse;

import java.io.Serializable;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

public abstract class BaseRequest implements Serializable {

    private final Method method;
    private final URI uri;
    private final Map<String, String> formData;
    private final Map<String, String> requestHeaders;
    private final String body;
    private final Object payload;
    private final RequestType requestType;

    @SuppressWarnings({"rawtypes", "unchecked"})
    public BaseRequest(BaseRequestBuilder requestBuilder, Method method) {
        this.method = method;
        // getUri creates the URI from the builder's path on its first call and caches it, so any
        // query string has to be appended by prepare before this constructor runs.
        this.uri = requestBuilder.getUri();
        // These are read-only views over the builder's own maps, not copies, so changes made to
        // the builder later still show through here.
        this.formData = Collections.unmodifiableMap(requestBuilder.getFormData());
        this.requestHeaders = Collections.unmodifiableMap(requestBuilder.getRequestHeaders());
        this.body = requestBuilder.getBody();
        this.payload = requestBuilder.getPayload();
        this.requestType = requestBuilder.getRequestType();
    }

    public URI getUri() {
        return uri;
    }

    public Method getMethod() {
        return method;
    }

    public Map<String, String> getFormData() {
        return formData;
    }

    public Map<String, String> getRequestHeaders() {
        return requestHeaders;
    }

    public String getBody() {
        return body;
    }

    public Object getPayload() {
        return this.payload;
    }

    public RequestType getRequestType() {
        return requestType;
    }


    public abstract BaseResponse execute(Executor e);

    @Override
    public String toString() {
        // Only the URI is returned, so headers, form data and body never appear in this text.
        return this.uri.toString();
    }

    public enum Method {
        /**
         * MP is the method used by ChargePointFeedbackRequest, whose content is a payload object
         * rather than form data.
         */
        GET, POST, PUT, DELETE, MP
    }

}
