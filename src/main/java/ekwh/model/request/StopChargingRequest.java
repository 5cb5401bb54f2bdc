/*
 * Builds a POST request that stops a charging session, sending contract credentials as form data
 * to session/<id>/stop. contractId and password go through a RequiredFieldHelper, while sessionId
 * writes the whole path directly, because the constructor sets only headers. The private
 * constructor means requests come only from Builder.build.
 */
package ekwh.model.request;

import ekwh.model.response.SessionResponse;

public class StopChargingRequest extends BaseRequest
{
    private StopChargingRequest(BaseRequestBuilder builder)
    {
        super(builder, Method.POST);
    }

    @Override
    public SessionResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public final static class Builder extends BaseRequestBuilder<Builder>
    {
        private enum Fields
        {
            contractId,
            password,
            sessionId
        }

        /**
         * sessionId is registered as a path field named "session", so validating it looks for
         * "/session/" in the URI.
         */
        private RequiredFieldHelper<Fields> fields = new RequiredFieldHelper<Fields>()
                .addForm(Fields.contractId)
                .addForm(Fields.password)
                .addPath(Fields.sessionId, "session");

        public Builder()
        {
            addHeader("Accept", "application/json");
            addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        public Builder contractId(String contractId)
        {
            fields.set(this, Fields.contractId, contractId);
            return self();
        }

        public Builder password(String password)
        {
            fields.set(this, Fields.password, password);
            return self();
        }

        public Builder sessionId(String sessionId)
        {
            // Writes the whole path itself instead of going through the helper; the id "abc" gives
            // session/abc/stop, which contains the "/session/" segment that checkPath looks for.
            return addPath("session", sessionId, "stop");
        }

        public StopChargingRequest build()
        {
            return new StopChargingRequest(this);
        }
    }
}
