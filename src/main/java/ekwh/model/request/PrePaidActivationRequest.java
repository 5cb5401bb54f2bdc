/*
 * Builds a POST request that starts a prepaid charge at a named charge point. It sends form data
 * for the duration, charge type, payment method, amount and an optional push-notification token.
 * The constructor sets only headers, so the request path comes entirely from chargePoint. The
 * payment method is chosen by calling creditCard or payPal; the PayPal choice also sends the
 * shared success, back and error URLs.
 */
package ekwh.model.request;

import ekwh.model.CurrentRate;
import ekwh.model.Duration;
import ekwh.model.payone.PayOneRequestConstants;
import ekwh.model.response.ActivationResponse;

public class PrePaidActivationRequest extends BaseRequest
{
    /**
     * Form keys are these constant names as written, for example chargeTimeMinutes.
     */
    private enum Fields
    {
        chargeTimeMinutes,
        notificationToken,
        notificationType,
        chargeType,
        paymentType,
        mode,
        narrativeText,
        amount,
        successUrl,
        backUrl,
        errorUrl
    }

    /**
     * Sent as the notification type each time a notification token is added.
     */
    public static final String PUSH_NOTIFICATION_TYPE = "MOBILE_PUSH_GOOGLE";

    public PrePaidActivationRequest(Builder builder)
    {
        super(builder, Method.POST);
    }

    @Override
    public ActivationResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public static class Builder extends BaseRequestBuilder<Builder>
    {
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

        public Builder chargePoint(String chargePointName)
        {
            // Produces charge-point/<name>/prepaid-activation; for example, the name "A1" gives
            // charge-point/A1/prepaid-activation.
            return addPath("charge-point", chargePointName, "prepaid-activation");
        }


        public Builder duration(Duration duration)
        {
            // Sends the duration as whole minutes in decimal form; for example, a 90-minute
            // duration becomes "90".
            return addFormData(Fields.chargeTimeMinutes, "" + duration.getDurationInMinutes());
        }

        public Builder mode(String mode)
        {
            return addFormData(Fields.mode, mode);
        }

        public Builder narrativeText(String narrativeText)
        {
            return addFormData(Fields.narrativeText, narrativeText);
        }

        public Builder amount(String amount)
        {
            return addFormData(Fields.amount, amount);
        }

        /**
         * The token and its notification type are always written together, so the type is never
         * sent without a token through this builder.
         */
        public Builder notificationToken(String notificationToken)
        {
            addFormData(Fields.notificationToken, notificationToken);
            addFormData(Fields.notificationType, PrePaidActivationRequest.PUSH_NOTIFICATION_TYPE);
            return self();
        }

        public Builder currentRate(CurrentRate currentRate)
        {
            // The charge type is the id of the chosen rate.
            return addFormData(Fields.chargeType, currentRate.getId());
        }

        public Builder creditCard()
        {
            return addFormData(Fields.paymentType, "PAYONE_CREDITCARD");
        }

        public Builder payPal()
        {
            // Unlike creditCard, this also sends the three redirect URLs that the PayPal flow
            // uses.
            addFormData(Fields.paymentType, "PAYONE_PAYPAL");
            addFormData(Fields.successUrl, PayOneRequestConstants.SUCCESS_URL);
            addFormData(Fields.backUrl, PayOneRequestConstants.BACK_URL);
            addFormData(Fields.errorUrl, PayOneRequestConstants.ERROR_URL);
            return this;
        }

        public PrePaidActivationRequest build()
        {
            return new PrePaidActivationRequest(this);
        }
    }
}
