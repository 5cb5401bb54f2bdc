/*
 * GET request that looks up one charge point by its EVSE ID and returns a ChargerResponse. The
 * builder sets only a JSON Accept header.
 */
package ekwh.model.request;

import ekwh.model.response.ChargerResponse;

public class ChargePointByEvseIdRequest extends BaseRequest {


    public ChargePointByEvseIdRequest(Builder builder) {
        super(builder, Method.GET);
    }

    @Override
    public ChargerResponse execute(Executor e) {
        return e.execute(this);
    }

    public static class Builder extends BaseRequestBuilder<Builder> {

        public Builder() {
            addHeader(ACCEPT, APPLICATION_JSON);
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder evseId(String evseId) {
            // Produces base/charge-point/evse-id/<id>, with the ID encoded as a single segment.
            // build runs prepare before constructing the request.
            return addPath("charge-point", "evse-id", evseId);
        }


        public ChargePointByEvseIdRequest build() {
            prepare();
            return new ChargePointByEvseIdRequest(this);
        }

    }

}
