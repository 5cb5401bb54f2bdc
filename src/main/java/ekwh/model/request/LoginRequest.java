/*
 * Builds a POST request that authenticates a contract with its id and password, sent as
 * url-encoded form fields to contract/authentication. Both fields are written through a
 * RequiredFieldHelper, which registers them as form fields under their enum names.
 */
package ekwh.model.request;

import ekwh.model.response.LoginResponse;

public class LoginRequest extends BaseRequest
{
    public LoginRequest(Builder builder)
    {
        super(builder, Method.POST);
    }

    @Override
    public LoginResponse execute(Executor executor)
    {
        return executor.execute(this);
    }

    public static class Builder extends BaseRequestBuilder<Builder>
    {
        private enum Fields
        {
            contractId,
            password
        }

        /**
         * Registers contractId and password as form fields, so set writes each one under its enum
         * name as the form key.
         */
        private RequiredFieldHelper<Fields> fields = new RequiredFieldHelper<Fields>()
            .addForm(Fields.contractId)
            .addForm(Fields.password);

        public Builder()
        {
            addHeader("Accept", "application/json");
            addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            addPath("contract", "authentication");
        }

        @Override
        protected Builder self()
        {
            return this;
        }

        public Builder contractId(String contractId)
        {
            // Goes through the helper and not through addFormData directly, so the key matches the
            // name the helper registered.
            fields.set(this, Fields.contractId, contractId);
            return self();
        }

        public Builder password(String password)
        {
            fields.set(this, Fields.password, password);
            return self();
        }

        public LoginRequest build()
        {
            return new LoginRequest(this);
        }
    }
}
