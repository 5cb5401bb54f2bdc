/*
 * POST request that starts charging at a charge point under a contract. The JSON Accept header and
 * form-encoded Content-Type are set in the builder's constructor. Contract ID and password go
 * through a RequiredFieldHelper. Optional settings become form fields named after the Fields
 * constants: duration, start delay, mileage, state of charge, battery capacity, current limits,
 * phases, departure, profile and a notification token.
 */
package ekwh.model.request;

import ekwh.model.Profile;
import ekwh.model.response.ActivationResponse;

public class ContractActivationRequest extends BaseRequest {

    /**
     * The constant names are sent verbatim as form keys, so renaming a constant changes the field
     * name on the wire.
     */
    private enum Fields {
        contractId, password, chargePoint, durationMin, startDelayMins,
        mileage, notificationToken, notificationType,
        stateOfCharge, batteryCapacity, maxCurrent, minCurrent, phases,
        profile, departure
    }

    /**
     * This type is sent along with any notification token. CouponActivationRequest uses it as
     * well.
     */
    public static final String PUSH_NOTIFICATION_TYPE = "MOBILE_PUSH_GOOGLE";

    public ContractActivationRequest(Builder builder) {
        super(builder, Method.POST);
    }

    @Override
    public ActivationResponse execute(Executor e) {
        return e.execute(this);
    }

    public static class Builder extends BaseRequestBuilder<Builder> {

        /**
         * This registers contractId and password as form fields and chargePoint as a path field
         * labelled "charge-point".
         */
        private RequiredFieldHelper<Fields> fields = new RequiredFieldHelper<Fields>()
                .addForm(Fields.contractId)
                .addForm(Fields.password)
                .addPath(Fields.chargePoint, "charge-point");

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
            // Produces base/charge-point/<name>/contract-activation.
            return addPath("charge-point", chargePointName, "contract-activation");
        }

        public Builder durationMin(int minutes) {
            // The minutes are sent as a decimal string under durationMin, so 90 becomes "90".
            return addFormData(Fields.durationMin, minutes + "");
        }

        public Builder startDelayMin(int minutes) {
            // The key is startDelayMins even though the setter is named startDelayMin.
            return addFormData(Fields.startDelayMins, minutes + "");
        }

        public Builder notificationToken(String notificationToken) {
            // A null token is skipped by addFormData, but the notification type below is still
            // added.
            addFormData(Fields.notificationToken, notificationToken);
            addFormData(Fields.notificationType, PUSH_NOTIFICATION_TYPE);
            return self();
        }

        public Builder mileage(int mileage) {
            return addFormData(Fields.mileage, mileage + "");
        }

        public Builder stateOfCharge(int stateOfCharge) {
            return addFormData(Fields.stateOfCharge, stateOfCharge + "");
        }

        public Builder batteryCapacity(int batteryCapacity) {
            return addFormData(Fields.batteryCapacity, batteryCapacity + "");
        }

        public Builder maxCurrent(int maxCurrent) {
            return addFormData(Fields.maxCurrent, maxCurrent + "");
        }

        public Builder minCurrent(int minCurrent) {
            return addFormData(Fields.minCurrent, minCurrent + "");
        }

        public Builder phases(int phases) {
            return addFormData(Fields.phases, phases + "");
        }

        public Builder departure(long departure) {
            // The value is sent as given, in decimal, with no unit conversion.
            return addFormData(Fields.departure, departure + "");
        }

        /**
         * The flag picks the profile name LOAD_MANAGED or DEFAULT, so once this is called a
         * profile field is always present.
         */
        public Builder loadManaged(boolean isLoadManaged) {
            if (isLoadManaged) {
                addFormData(Fields.profile, Profile.LOAD_MANAGED.name());
            } else {
                addFormData(Fields.profile, Profile.DEFAULT.name());
            }
            return this.self();

        }


        /**
         * The request is constructed directly from the builder's current state.
         */
        public ContractActivationRequest build() {
            return new ContractActivationRequest(this);
        }
    }

}
