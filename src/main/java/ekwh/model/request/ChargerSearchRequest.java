/*
 * Charger search whose parameters go into the query string or into the form-encoded body,
 * depending on the method given to the builder. Every setter goes through addParam, which uses
 * form data for POST and query parameters for GET. Any other method drops the values. Contract and
 * password are accepted only for POST, so they never end up in the URL. build adds the headers,
 * runs prepare and passes the same method on to the request.
 */
package ekwh.model.request;

import ekwh.model.response.SearchResponse;

public class ChargerSearchRequest extends BaseRequest {

    /**
     * These strings are the parameter names as sent, so renaming one changes what the server
     * receives.
     */
    private static final String LATITUDE = "lat";
    private static final String LONGITUDE = "long";
    private static final String COUNT = "count";
    private static final String PLUG_TYPE = "plugType";
    private static final String STATUS = "status";
    private static final String RADIUS_KM = "radiusKm";
    private static final String ACCEPTED_CHARGER_TYPE = "acceptedChargerType";
    private static final String AUTHENTICATION_MODE = "authMode";
    private static final String ACCESSIBILITY = "accessibility";
    private static final String COUPON = "coupon";
    private static final String LOCATION_QUERY = "locationQuery";
    private static final String CONTRACT = "contract";
    private static final String PASSWORD = "password";
    private static final String USER_LATITUDE = "userLat";
    private static final String USER_LONGITUDE = "userLong";

    /**
     * The method is passed through from the builder, so the request's method always matches how
     * its parameters were placed.
     */
    public ChargerSearchRequest(BaseRequestBuilder uriBuilder, Method method) {
        super(uriBuilder, method);
    }

    @Override
    public SearchResponse execute(Executor e) {
        return e.execute(this);
    }

    public final static class Builder extends BaseRequestBuilder<Builder> {

        private final Method method;

        public Builder(Method method) {
            this.method = method;
            // The search segment is added at construction, so it comes before any query string
            // that prepare appends later.
            addPath("search");
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder latitude(Double param) {
            return addParam(LATITUDE, param);
        }

        public Builder longitude(Double param) {
            return addParam(LONGITUDE, param);
        }

        public Builder userLatitude(Double param) {
            return addParam(USER_LATITUDE, param);
        }

        public Builder userLongitude(Double param) {
            return addParam(USER_LONGITUDE, param);
        }

        public Builder count(Integer param) {
            return addParam(COUNT, param);
        }

        public Builder plugType(String param) {
            return addParam(PLUG_TYPE, param);
        }

        public Builder status(String param) {
            return addParam(STATUS, param);
        }

        public Builder radiusKm(Integer param) {
            return addParam(RADIUS_KM, param);
        }

        /**
         * AC and DC share one key, so calling both leaves only the value of the later call. For
         * example, chargerTypeAC() then chargerTypeDC() sends "DC".
         */
        public Builder chargerTypeAC() {
            return addParam(ACCEPTED_CHARGER_TYPE, "AC");
        }

        public Builder chargerTypeDC() {
            return addParam(ACCEPTED_CHARGER_TYPE, "DC");
        }

        public Builder authMode(String param) {
            return addParam(AUTHENTICATION_MODE, param);
        }

        public Builder accessibility(String param) {
            return addParam(ACCESSIBILITY, param);
        }

        public Builder coupon(String param) {
            return addParam(COUPON, param);
        }

        public Builder locationQuery(String param) {
            return addParam(LOCATION_QUERY, param);
        }

        /**
         * With GET the contract is silently ignored rather than placed in the query string.
         */
        public Builder contract(String param) {
            if (method == Method.POST) {
                addParam(CONTRACT, param);
            }
            return self();
        }

        public Builder password(String param) {
            if (method == Method.POST) {
                addParam(PASSWORD, param);
            }
            return self();
        }

        /**
         * Null parameters are skipped by both addFormData and addQueryParam. With PUT, DELETE or
         * MP nothing is recorded at all.
         */
        private Builder addParam(String key, Object param) {
            if (method == Method.POST) {
                addFormData(key, param);
            } else if (method == Method.GET) {
                addQueryParam(key, param);
            }
            return self();
        }

        public ChargerSearchRequest build() {
            addHeader(ACCEPT, APPLICATION_JSON);
            // Only POST carries a form body, so only POST gets the form-encoded Content-Type.
            if (Method.POST.equals(method)) {
                addHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED_CHARSET_UTF_8);
            }
            // prepare runs after all parameters and headers are set, so the query string is
            // appended exactly once.
            prepare();
            return new ChargerSearchRequest(this, method);
        }
    }
}
