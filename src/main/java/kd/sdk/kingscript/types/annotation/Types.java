/*
 * Runtime-retained annotations where Types holds an array of Type entries, each naming one class,
 * which AnnotationUtil reads back into a list.
 */
package kd.sdk.kingscript.types.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(value = RetentionPolicy.RUNTIME)
public @interface Types {

    Type[] value();

    @Retention(value = RetentionPolicy.RUNTIME)
    @interface Type {

        Class<?> value();
    }
}
