/*
 * Stand-in for Kingdee's SDK annotation kd.sdk.annotation.SdkScriptUnBound (not served by any registry),
 * written from the KingScript SDK's callers: keeps a field or method out of the script binding.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface SdkScriptUnBound {
}
