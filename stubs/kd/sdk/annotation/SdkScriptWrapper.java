/*
 * Stand-in for Kingdee's SDK annotation kd.sdk.annotation.SdkScriptWrapper (not served by any registry),
 * written from the KingScript SDK's callers: marks a class that wraps a Java type for scripts.
 */
package kd.sdk.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SdkScriptWrapper {

    /** the name the wrapper has in scripts */
    String scriptName() default "";

    /** the Java type that is wrapped */
    Class<?> javaType() default Object.class;

    /** the static factory method that wraps one Java value */
    String sharedOf() default "sharedOf";

    /** whether subtypes of javaType are wrapped too */
    boolean includeSubTypes() default true;
}
