/*
 * Stand-in for Kingdee's SDK annotation kd.sdk.annotation.SdkScriptBound (not served by any registry),
 * written from the KingScript SDK's callers: names the script module a type or method is bound to.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SdkScriptBound {

    String value();
}
