/*
 * Builds a validator from the class named in a system property; each call to create makes a new
 * instance.
 */
package kd.sdk.kingscript.security;

import kd.sdk.kingscript.config.ConfigurableItem;
import kd.sdk.kingscript.exception.ScriptException;

public interface GenericValidator<T> {

    @ConfigurableItem(desc = "CONFIG_VALIDATOR_GENERIC")
    String CONFIG_VALIDATOR_GENERIC = "kingscript.validator.generic";

    boolean validate(T t);

    @SuppressWarnings("unchecked")
    static <T> GenericValidator<T> create() {
        String validatorClass = System.getProperty(CONFIG_VALIDATOR_GENERIC);
        if (validatorClass == null || validatorClass.isEmpty()) {
            // With no class configured, the validator rejects every value.
            return s -> false;
        }
        try {
            // Any reflective failure, or a class that is not a GenericValidator, becomes a
            // ScriptException.
            return (GenericValidator<T>) Class.forName(validatorClass).newInstance();
        } catch (Exception e) {
            throw new ScriptException(e);
        }
    }

}
