/*
 * POST request for a booking at a charge point, sent with a JSON Accept header and a form-encoded
 * Content-Type set in the builder's constructor. The contract ID and password setters pass the
 * builder itself, the field and the value to a RequiredFieldHelper rather than adding form data
 * directly.
 */
package ekwh.model.request;

import ekwh.model.response.BookingResponse;

public class BookingRequest extends BaseRequest {

    public BookingRequest(Builder builder) {
        super(builder, Method.POST);
    }

    @Override
    public BookingResponse execute(Executor e) {
        return e.execute(this);
    }


    public static class Builder extends BaseRequestBuilder<Builder> {

        /**
         * This registers contractId and password as form fields and chargePoint as a path field
         * labelled "booking".
         */
        private RequiredFieldHelper<Fields> fields = new RequiredFieldHelper<Fields>()
                .addForm(Fields.contractId)
                .addForm(Fields.password)
                .addPath(Fields.chargePoint, "booking");

        public Builder() {
            addHeader(ACCEPT, APPLICATION_JSON);
            addHeader(CONTENT_TYPE, APPLICATION_X_WWW_FORM_URLENCODED_CHARSET_UTF_8);
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder contractId(String contractId) {
            fields.set(this, Fields.contractId, contractId);
            return self();
        }

        public Builder password(String password) {
            fields.set(this, Fields.password, password);
            return self();
        }

        public Builder chargePoint(String chargePointName) {
            // Produces base/charge-point/<name>/booking, with the name encoded as one segment.
            return addPath("charge-point", chargePointName, "booking");
        }


        public BookingRequest build() {
            return new BookingRequest(this);
        }
    }

    private enum Fields {
        contractId, password, chargePoint
    }

}
