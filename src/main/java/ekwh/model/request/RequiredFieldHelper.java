/*
 * Maps each field of an enum to a wire name and a target (header, form, query or path). Builders
 * register their fields once, write values through set, and can check a field later through
 * validate. set routes the value to the builder method that matches the field's target. validate
 * reads the builder's headers, form data or URI back and throws IllegalArgumentException when the
 * field cannot be found. Looking up a field that was never registered gives a null Parameter, so
 * set or validate then throws NullPointerException.
 */
package ekwh.model.request;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Helps builders set required fields and verify that they are present.
 *
 * @param <E> An enum class that contains a value for each required field
 */
public class RequiredFieldHelper<E extends Enum<E>> {

    /**
     * Holds one Parameter per enum constant; registering the same field again replaces the earlier
     * entry.
     */
    private Map<E, Parameter<E>> parameters = new HashMap<>();

    public RequiredFieldHelper<E> addHeader(E field) {
        // The wire name defaults to the enum constant's name, for example contractId.
        return addHeader(field, field.name());
    }

    private RequiredFieldHelper<E> addHeader(E field, String name) {
        parameters.put(field, new Parameter<E>(field, name, Target.HEADER));
        return this;
    }

    public RequiredFieldHelper<E> addForm(E field) {
        return addForm(field, field.name());
    }

    private RequiredFieldHelper<E> addForm(E field, String name) {
        parameters.put(field, new Parameter<>(field, name, Target.FORM));
        return this;
    }

    public RequiredFieldHelper<E> addQuery(E field) {
        return addQuery(field, field.name());
    }

    private RequiredFieldHelper<E> addQuery(E field, String name) {
        parameters.put(field, new Parameter<E>(field, name, Target.QUERY));
        return this;
    }

    public RequiredFieldHelper<E> addPath(E field) {
        return addPath(field, field.name());
    }

    /**
     * Public so that a builder can give a path field a wire name that differs from the constant;
     * StopChargingRequest maps sessionId to "session" this way.
     */
    public RequiredFieldHelper<E> addPath(E field, String name) {
        parameters.put(field, new Parameter<E>(field, name, Target.PATH));
        return this;
    }

    /**
     * Routes the value to the builder through the field's registered target and name.
     */
    public RequiredFieldHelper<E> set(BaseRequestBuilder<?> builder, E field, String value) {
        parameters.get(field).set(builder, value);
        return this;
    }

    /**
     * Throws IllegalArgumentException if the field's value is absent from the builder.
     */
    public void validate(BaseRequestBuilder builder, E field) {
        parameters.get(field).validate(builder);
    }

    /**
     * A non-static inner class whose own type parameter E shadows the outer E.
     */
    private class Parameter<E extends Enum<E>> {

        private final E field;
        private final String name;
        private final Target target;

        Parameter(E field, String name, Target target) {
            this.field = field;
            this.name = name;
            this.target = target;
        }

        private void validate(BaseRequestBuilder builder) {

            switch (target) {
                case HEADER:
                    check(builder.getRequestHeaders());
                    break;
                case FORM:
                    check(builder.getFormData());
                    break;
                case PATH:
                    checkPath(builder.getUri().toString());
                    break;
                case QUERY:
                    checkQuery(builder.getUri().toString());
                    break;
            }
        }

        private void checkQuery(String uri) {
            // Looks for the name after ? or & with at least one non-'=' character after the '=';
            // for example, "?id=42" matches, while "?id=" at the end of the URI does not.
            Pattern queryPattern = Pattern.compile("[&\\?]"+name+"=[^=]+($|=)");
            if (!queryPattern.matcher(uri).find()) {
                throw new IllegalArgumentException("Required attribute " + field.name() + " is missing");
            }
        }

        private void checkPath(String path) {
            // Needs the name bounded by slashes on both sides; for example, ".../session/abc/stop"
            // passes for "session", but a URI that ends in "/session" fails.
            if (!path.contains("/"+name+"/")) {
                throw new IllegalArgumentException("Required attribute " + field.name() + " is missing");
            }
        }

        private void check(Map<String, String> values) {
            // Only a missing or null value fails this check; an empty string passes.
            if (values.get(name) == null) {
                throw new IllegalArgumentException("Required attribute " + field.name() + " is missing");
            }
        }

        public void set(BaseRequestBuilder<?> builder, String value) {
            switch (target) {
                case HEADER:
                    builder.addHeader(name, value);
                    break;
                case FORM:
                    builder.addFormData(name, value);
                    break;
                case PATH:
                    // For a path field, the builder receives the name segment and then the value,
                    // so "session" and "abc" give session/abc.
                    builder.addPath(name, value);
                    break;
                case QUERY:
                    builder.addQueryParam(name, value);
                    break;
            }

        }
    }

    public enum Target {
        HEADER,
        PATH,
        QUERY,
        FORM,
    }
}
