/*
 * Builds a POST request that changes a running session's charging profile and departure time
 * through session/<id>/reconfigure. The constructor starts the path at session, so sessionId must
 * be called to complete it. The private constructor means requests come only from Builder.build.
 */
package ekwh.model.request;

import ekwh.model.Profile;
import ekwh.model.response.ReconfigureResponse;

public class ReconfigureRequest extends BaseRequest
{
    private ReconfigureRequest(BaseRequestBuilder builder)
    {
        super(builder, Method.POST);
    }

    @Override
    public ReconfigureResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public final static class Builder extends BaseRequestBuilder<Builder>
    {
        private enum Fields
        {
            profile,
            departure
        }

        public Builder()
        {
            addHeader("Accept", "application/json");
            addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            addPath("session");
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        public Builder sessionId(String sessionId)
        {
            // Appends after the constructor's session segment, so the id "abc" gives
            // session/abc/reconfigure.
            return addPath(sessionId, "reconfigure");
        }

        public Builder profile(Profile profile)
        {
            // Uses Profile's string form as the value; a null profile is sent as the text "null".
            return addFormData(Fields.profile, "" + profile);
        }

        public Builder departure(long departureMillis)
        {
            // Sends the departure as epoch milliseconds in decimal form, for example
            // "1700000000000".
            return addFormData(Fields.departure, "" + departureMillis);
        }

        public ReconfigureRequest build()
        {
            return new ReconfigureRequest(this);
        }
    }
}
