/*
 * POST request that starts charging at a charge point with a coupon code instead of contract
 * credentials. It uses the same headers and notification type as contract activation.
 */
package ekwh.model.request;

import ekwh.model.response.ActivationResponse;

public class CouponActivationRequest extends BaseRequest {

    private enum Fields {
        chargePoint, code, startDelayMins, notificationToken, notificationType
    }

    public CouponActivationRequest(Builder builder) {
        super(builder, Method.POST);
    }

    @Override
    public ActivationResponse execute(Executor e) {
        return e.execute(this);
    }

    public static class Builder extends BaseRequestBuilder<Builder> {

        /**
         * Only the coupon code is registered as a form field, together with chargePoint as a path
         * field labelled "charge-point".
         */
        private RequiredFieldHelper<Fields> fields = new RequiredFieldHelper<Fields>()
                .addForm(Fields.code)
                .addPath(Fields.chargePoint, "charge-point");

        public Builder() {
            addHeader(ACCEPT, APPLICATION_JSON);
            addHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED_CHARSET_UTF_8);
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder couponCode(String couponCode) {
            fields.set(this, Fields.code, couponCode);
            return self();
        }

        public Builder chargePoint(String chargePointName) {
            // Produces base/charge-point/<name>/coupon-activation.
            return addPath("charge-point", chargePointName, "coupon-activation");
        }

        public Builder notificationToken(String notificationToken) {
            // A null token is skipped by addFormData, but the notification type on the next line
            // is still added.
            addFormData(Fields.notificationToken, notificationToken);
            addFormData(Fields.notificationType, ContractActivationRequest.PUSH_NOTIFICATION_TYPE);
            return self();
        }

        public Builder startDelayMins(int startDelayMins) {
            // The value is sent under the key startDelayMins as a decimal string, so 5 becomes
            // "5".
            return addFormData(Fields.startDelayMins, startDelayMins + "");
        }


        /**
         * The request is constructed directly from the builder's current state.
         */
        public CouponActivationRequest build() {
            return new CouponActivationRequest(this);
        }
    }
}
