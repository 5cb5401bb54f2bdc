/*
 * Request for several chargers named in one comma-separated path segment, returning a
 * FavouritesResponse. Contract and password are added only for POST, as form fields. User
 * coordinates always go into the query string, whatever the method.
 */
package ekwh.model.request;

import ekwh.model.response.FavouritesResponse;

public class ChargersByIdRequest extends BaseRequest {

    private static final String CONTRACT = "contract";
    private static final String PASSWORD = "password";
    private static final String USER_LATITUDE = "userLat";
    private static final String USER_LONGITUDE = "userLong";

    public ChargersByIdRequest(BaseRequestBuilder uriBuilder, Method method) {
        super(uriBuilder, method);
    }

    @Override
    public FavouritesResponse execute(Executor e) {
        return e.execute(this);
    }

    public final static class Builder extends BaseRequestBuilder<Builder> {

        private final Method method;

        public Builder(Method method) {
            this.method = method;
            // addPath clears the list flag, so the first addCharger opens a fresh segment after
            // "chargers".
            addPath("chargers");
        }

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

        private Builder addParam(String key, Object param) {
            if (method == Method.POST) {
                addFormData(key, param);
            } else if (method == Method.GET) {
                addQueryParam(key, param);
            }
            return self();
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder addCharger(String chargerName) {
            // Example: addCharger("A") and then addCharger("B") produce base/chargers/A,B.
            return addPathListEntry(chargerName);
        }

        public Builder userLatitude(Double param) {
            // This goes straight to addQueryParam and skips addParam, so even a POST sends the
            // coordinates in the URL.
            return addQueryParam(USER_LATITUDE, param);
        }

        public Builder userLongitude(Double param) {
            return addQueryParam(USER_LONGITUDE, param);
        }


        /**
         * Headers are added at build time because the Content-Type depends on the method.
         */
        public ChargersByIdRequest build() {
            addHeader(ACCEPT, APPLICATION_JSON);
            if (Method.POST.equals(method)) {
                addHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED_CHARSET_UTF_8);
            }
            prepare();
            return new ChargersByIdRequest(this, method);
        }
    }
}
