/*
 * Adapts a security controller to a class-name predicate, asking the controller returned by the
 * supplier on every test.
 */
package kd.sdk.kingscript.security;

import java.util.function.Predicate;
import java.util.function.Supplier;

import kd.sdk.kingscript.exception.ScriptSecurityException;

public class AllowHostClassLookup implements Predicate<String> {

    private final Supplier<SecurityController> securityControllerSupplier;

    public AllowHostClassLookup(Supplier<SecurityController> securityControllerSupplier) {
        this.securityControllerSupplier = securityControllerSupplier;
    }

    @Override
    public boolean test(String className) {
        // With no supplier every name passes. A refused name throws ScriptSecurityException
        // instead of returning false, so test only ever returns true.
        if (securityControllerSupplier != null && !securityControllerSupplier.get().allowHostClassLookup(className)) {
            throw new ScriptSecurityException("Not allow host class lookup: " + className);
        }
        return true;
    }
}
