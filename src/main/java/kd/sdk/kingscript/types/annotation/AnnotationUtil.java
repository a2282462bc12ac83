/*
 * Collects the classes named by Types and Types.Type annotations into one list, in annotation
 * order and, inside a Types container, in its entry order.
 */
package kd.sdk.kingscript.types.annotation;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 注解工具类
 */
public final class AnnotationUtil {

    public static List<Class<?>> getAnnotationTypes(Annotation[] annotations) {
        List<Class<?>> ret = new ArrayList<>();
        for (Annotation annotation : annotations) {
            // Annotations of any other type add nothing, and an empty array gives an empty list.
            if (annotation.annotationType() == Types.class) {
                for (Types.Type type : ((Types) annotation).value()) {
                    ret.add(type.value());
                }
            } else if (annotation.annotationType() == Types.Type.class) {
                ret.add(((Types.Type) annotation).value());
            }
        }
        return ret;
    }

}
