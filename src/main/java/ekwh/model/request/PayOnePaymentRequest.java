/*
 * Base for PayOne client-API payment requests, which POST url-encoded form data to the PayOne base
 * URI instead of the builder's default. The builder pre-fills mode, UTF-8 encoding, an
 * authorization request type and EUR currency, and it marks the request type as PAY_ONE. Subclass
 * builders add their own clearing fields. The self-typed generic parameter lets every setter here
 * return the concrete subclass builder, so calls can be chained.
 */
package ekwh.model.request;

abstract public class PayOnePaymentRequest extends BaseRequest
{
    /**
     * Passed to the builder's super constructor, so every PayOne request targets this base in
     * place of the default one.
     */
    private static final String PAY_ONE_BASE_URI = "https://secure.pay1.de/client-api/";

    protected PayOnePaymentRequest(Builder builder)
    {
        super(builder, Method.POST);
    }

    /**
     * Form keys are the enum constant names exactly as written, for example narrative_text.
     */
    public enum Field
    {
        aid,
        amount,
        backurl,
        clearingtype,
        currency,
        encoding,
        errorurl,
        mid,
        mode,
        narrative_text,
        param,
        portalid,
        reference,
        request,
        responsetype,
        successurl
    }

    /**
     * Holds the remaining form keys, including hash itself; the setters below use either enum as
     * the key source.
     */
    public enum NonHashField
    {
        hash,
        country,
        firstname,
        lastname,
        language,
        wallettype,
        cardpan,
        cardtype,
        cardexpiredate,
        cardcvc2
    }

    protected static abstract class Builder<T extends BaseRequestBuilder<T>> extends BaseRequestBuilder<T>
    {
        public Builder(String mode)
        {
            super(PAY_ONE_BASE_URI);
            addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            addFormData(Field.mode, mode);
            addFormData(Field.encoding, "UTF-8");
            addFormData(Field.request, "authorization");
            addFormData(Field.currency, "EUR");
            // Marks the request as PAY_ONE so code that reads the request type can treat it
            // differently from the other requests.
            setRequestType(RequestType.PAY_ONE);
        }

        public T reference(String reference)
        {
            return addFormData(Field.reference, reference);
        }

        public T narrativeText(String narrativeText)
        {
            return addFormData(Field.narrative_text, narrativeText);
        }

        public T param(String param)
        {
            return addFormData(Field.param, param);
        }

        public T firstName(String firstName)
        {
            return addFormData(NonHashField.firstname, firstName);
        }

        public T lastName(String lastName)
        {
            return addFormData(NonHashField.lastname, lastName);
        }

        public T amount(int amount)
        {
            // The amount is sent as a plain decimal string; for example, 1250 becomes "1250".
            return addFormData(Field.amount, "" + amount);
        }

        public T language(String language)
        {
            return addFormData(NonHashField.language, language);
        }

        public T country(String country)
        {
            // Upper-cased before sending, so "de" becomes "DE"; a null country throws
            // NullPointerException here.
            return addFormData(NonHashField.country, country.toUpperCase());
        }

        public T mid(String mid)
        {
            return addFormData(Field.mid, mid);
        }

        public T aid(String aid)
        {
            return addFormData(Field.aid, aid);
        }

        public T portalId(String portalId)
        {
            return addFormData(Field.portalid, portalId);
        }

        public T hash(String hash)
        {
            return addFormData(NonHashField.hash, hash);
        }
    }
}
