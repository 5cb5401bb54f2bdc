/*
 * Builds a POST request that subscribes or unsubscribes one push-notification token for
 * announcements. The builder starts the path at push-notifications/ANNOUNCEMENT and always sends a
 * fixed notification provider as form data. A caller then appends the subscribe or unsubscribe
 * segment and adds the token before calling build. execute hands the request to the executor
 * overload for this type, which returns the matching response.
 */
package ekwh.model.request;

import ekwh.model.response.EKAnnouncementSubscriptionResponse;

public class EKAnnouncementSubscriptionRequest extends BaseRequest
{
    public EKAnnouncementSubscriptionRequest(Builder builder)
    {
        super(builder, Method.POST);
    }

    @Override
    public EKAnnouncementSubscriptionResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public static class Builder extends BaseRequestBuilder<Builder>
    {
        private enum Fields
        {
            subscriberToken,
            notificationProvider
        }

        public Builder()
        {
            // These segments come first, so the subscribe or unsubscribe segment a caller adds
            // later lands after them.
            addPath("push-notifications", "ANNOUNCEMENT");
            addHeader("Accept", "application/json");
            addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            addFormData(Fields.notificationProvider, "MOBILE_PUSH_GOOGLE");
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        /**
         * Appends a segment after the base path, giving push-notifications/ANNOUNCEMENT/subscribe.
         */
        public Builder addSubscriptionPath()
        {
            return addPath("subscribe");
        }

        public Builder addUnsubscriptionPath()
        {
            return addPath("unsubscribe");
        }

        public Builder addToken(String token)
        {
            return addFormData(Fields.subscriberToken, token);
        }

        public EKAnnouncementSubscriptionRequest build()
        {
            // prepare runs on the builder before the request is constructed from it.
            prepare();
            return new EKAnnouncementSubscriptionRequest(this);
        }
    }
}
