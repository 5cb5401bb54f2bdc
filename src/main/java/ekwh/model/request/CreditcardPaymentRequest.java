/*
 * Credit card payment authorization built on PayOnePaymentRequest.Builder, which receives the
 * mode. The constructor fixes a JSON Accept header, the JSON response type and the credit card
 * clearing type. The setters add card type, number, expiry and verification code as form fields,
 * and build encodes them into the body before the request is created.
 */
package ekwh.model.request;

import ekwh.model.response.CreditCardPaymentResponse;

import static ekwh.model.payone.PayOneRequestConstants.CARD_TYPE_MASTER_CARD;
import static ekwh.model.payone.PayOneRequestConstants.CARD_TYPE_VISA;
import static ekwh.model.payone.PayOneRequestConstants.CLEARING_TYPE_CREDIT_CARD;
import static ekwh.model.payone.PayOneRequestConstants.RESPONSE_TYPE_JSON;

public class CreditcardPaymentRequest extends PayOnePaymentRequest {

    protected CreditcardPaymentRequest(Builder builder) {
        super(builder);
    }

    @Override
    public CreditCardPaymentResponse execute(Executor e) {
        return e.execute(this);
    }



    public static class Builder extends PayOnePaymentRequest.Builder<Builder> {
        public Builder(String mode) {
            super(mode);
            addHeader(ACCEPT, APPLICATION_JSON);
            // Response type and clearing type are fixed here, so every request built from this
            // builder carries them without any setter being called.
            addFormData(Field.responsetype, RESPONSE_TYPE_JSON);
            addFormData(Field.clearingtype, CLEARING_TYPE_CREDIT_CARD);

        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder type(String type) {
            return addFormData(NonHashField.cardtype, type);
        }

        public Builder visa() {
            return type(CARD_TYPE_VISA);
        }

        public Builder masterCard() {
            return type(CARD_TYPE_MASTER_CARD);
        }

        public Builder number(String number) {
            return addFormData(NonHashField.cardpan, number);
        }

        public Builder expireDate(int year, int month) {
            // Writes the year as given, followed by a two-digit month. expireDate(27, 3) gives
            // "2703". The year is not padded, so callers pass a two-digit year.
            return addFormData(NonHashField.cardexpiredate, year + "" + (month < 10 ? "0" + month : month));
        }

        public Builder expireDate(String year, String month) {
            // Four-digit years keep only their last two digits, so ("2027", "3") becomes 27 and 3,
            // then "2703". Non-numeric input throws NumberFormatException.
            return expireDate(Integer.valueOf(year.length() > 2 ? year.substring(2) : year), Integer.valueOf(month));
        }

        public Builder cvc2(String cvc) {
            // Sent as typed, so a leading 0 stays.
            return addFormData(NonHashField.cardcvc2, cvc);
        }

        public CreditcardPaymentRequest build() {
            // prepare encodes the sorted form fields into the body before the request copies it.
            prepare();
            return new CreditcardPaymentRequest(this);
        }
    }
}
