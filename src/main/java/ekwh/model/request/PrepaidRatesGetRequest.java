/*
 * Builds a GET request for the prepaid rates of one charge point, expecting JSON. The path comes
 * only from chargePoint, which produces charge-point/<name>/prepaid-rates.
 */
package ekwh.model.request;

import ekwh.model.response.PrepaidRatesResponse;

public class PrepaidRatesGetRequest extends BaseRequest
{
    public PrepaidRatesGetRequest(Builder builder)
    {
        super(builder, Method.GET);
    }

    @Override
    public PrepaidRatesResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public static class Builder extends BaseRequestBuilder<Builder>
    {
        public Builder()
        {
            addHeader("Accept", "application/json");
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        public Builder chargePoint(String chargePointName)
        {
            // Sets the whole path, because the constructor adds no segments.
            return addPath("charge-point", chargePointName, "prepaid-rates");
        }

        public PrepaidRatesGetRequest build()
        {
            return new PrepaidRatesGetRequest(this);
        }
    }
}
