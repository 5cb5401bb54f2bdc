/*
 * Feedback request for one charge point, sent with method MP. Its content is an arbitrary payload
 * object given through mpEntity rather than form fields, and this builder adds no headers.
 */
package ekwh.model.request;

import ekwh.model.response.FeedbackResponse;

public class ChargePointFeedbackRequest extends BaseRequest {

    /**
     * Names for the parts of the feedback content.
     */
    public static final String SUBJECT = "subject";
    public static final String MESSAGE = "message";
    public static final String REPLY_EMAIL = "replyEmail";
    public static final String REPLY_PHONE = "replyPhone";
    public static final String CONTRACT_ID = "contractId";
    public static final String ATTACHMENT = "attachment";


    public ChargePointFeedbackRequest(Builder builder) {
        super(builder, Method.MP);
    }

    @Override
    public FeedbackResponse execute(Executor e) {
        return e.execute(this);
    }


    public static class Builder extends BaseRequestBuilder<Builder> {

        @Override
        protected Builder self() {
            return this;
        }

        public Builder chargePoint(String chargePointName) {
            // Produces base/charge-point/<name>/feedback.
            return addPath("charge-point", chargePointName, "feedback");
        }

        /**
         * The object is stored as given and reaches the request through getPayload.
         */
        public Builder mpEntity(Object payload) {
            return setPayload(payload);
        }


        public ChargePointFeedbackRequest build() {
            prepare();
            return new ChargePointFeedbackRequest(this);
        }
    }
}
