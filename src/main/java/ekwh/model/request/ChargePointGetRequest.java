/*
 * GET request that fetches a single charge point by name and returns a ChargerResponse, with only
 * a JSON Accept header set.
 */
package ekwh.model.request;

import ekwh.model.response.ChargerResponse;

public class ChargePointGetRequest extends BaseRequest {


    public ChargePointGetRequest(Builder builder) {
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

        public Builder chargePoint(String chargePointName) {
            // Produces base/charge-point/<name>, with the name encoded as one segment.
            return addPath("charge-point", chargePointName);
        }

        public ChargePointGetRequest build() {
            prepare();
            return new ChargePointGetRequest(this);
        }
    }

}
