/*
 * Builds a GET request that fetches one charging session as JSON from session/<id>. The
 * constructor adds the session segment, and sessionId appends the id after it. The private
 * constructor means requests come only from Builder.build.
 */
package ekwh.model.request;

import ekwh.model.response.SessionResponse;

public class SessionGetRequest extends BaseRequest
{
    private SessionGetRequest(BaseRequestBuilder builder)
    {
        super(builder, Method.GET);
    }

    @Override
    public SessionResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public final static class Builder extends BaseRequestBuilder<Builder>
    {
        public Builder()
        {
            addHeader("Accept", "application/json");
            addPath("session");
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        public Builder sessionId(String sessionId)
        {
            // Appends after session, so the id "abc" gives session/abc.
            return addPath(sessionId);
        }

        public SessionGetRequest build()
        {
            return new SessionGetRequest(this);
        }
    }
}
