/*
 * Builds a PayOne PayPal authorization request. On top of the PayOne defaults, it sets a redirect
 * response type, wallet clearing with wallet type PPE, and the success, error and back URLs from
 * shared constants. Callers then fill in the amount, reference and the other fields through the
 * inherited setters before build.
 */
package ekwh.model.request;

import ekwh.model.payone.PayOneRequestConstants;
import ekwh.model.response.PayPalPaymentResponse;

public class PayPalPaymentRequest extends PayOnePaymentRequest
{
    protected PayPalPaymentRequest(Builder builder)
    {
        super(builder);
    }

    @Override
    public PayPalPaymentResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public static class Builder extends PayOnePaymentRequest.Builder<Builder>
    {
        public Builder(String mode)
        {
            super(mode);
            addFormData(Field.responsetype, "REDIRECT");
            addFormData(Field.clearingtype, "wlt");
            addFormData(NonHashField.wallettype, "PPE");
            // The default URLs are set through the public setters, so they use the same form keys
            // that a caller uses when calling them later.
            successUrl(PayOneRequestConstants.SUCCESS_URL);
            errorUrl(PayOneRequestConstants.ERROR_URL);
            backUrl(PayOneRequestConstants.BACK_URL);
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        public Builder successUrl(String url)
        {
            return addFormData(Field.successurl, url);
        }

        public Builder errorUrl(String url)
        {
            return addFormData(Field.errorurl, url);
        }

        public Builder backUrl(String url)
        {
            return addFormData(Field.backurl, url);
        }

        public PayPalPaymentRequest build()
        {
            // prepare runs on the builder before the request object is created from it.
            prepare();
            return new PayPalPaymentRequest(this);
        }
    }
}
