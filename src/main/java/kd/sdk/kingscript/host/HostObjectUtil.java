/*
 * Converts a script value to its Java form through Types.js2java, then either reads a public field
 * from it by reflection or narrows a Java number to an int, long or double. Both helpers return
 * null rather than throw when the value does not fit.
 */
package kd.sdk.kingscript.host;

import com.oracle.truffle.js.runtime.SafeInteger;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

import kd.sdk.kingscript.types.Types;

public class HostObjectUtil {
    /**
     * 获取JSObject的java属性值<br>
     * 将JSObject转换为Java对象，并获取其public属性的值，若属性不存在或发生反射访问问题，返回null
     *
     * @param scriptObject 使用HostAccess生成的JSObject
     * @param property     属性字符串
     * @return 返回指定属性的值
     */
    public static Object getObjectProperty(Object scriptObject, String property) {
        Object javaObj = Types.js2java(scriptObject);
        if (javaObj == null) {
            return null;
        }
        try {
            // A Class value is read as a static field with a null receiver; any other object is
            // read as an instance field of its runtime class, and getField finds only public
            // fields, including inherited ones.
            if (javaObj instanceof Class) {
                Field field = ((Class<?>) javaObj).getField(property);
                return field.get(null);
            }
            Field field = javaObj.getClass().getField(property);
            return field.get(javaObj);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 尝试将JSObject转换为js的number，如果不是Number类型的JSObject，返回null
     *
     * @param scriptObject JSObject
     * @return 返回整数或小数
     */
    public static Object tryToNumber(Object scriptObject) {
        Object object = Types.js2java(scriptObject);
        // Only Number types outside java.lang go on: an Integer or Double returns null, a
        // BigDecimal or AtomicLong continues.
        if (!(object instanceof Number) || object.getClass().getPackage().getName().equals("java.lang")) {
            return null;
        }

        // 属于java.math包下的Number转成Double或Long
        if (object instanceof BigDecimal) {
            // Digits beyond double precision are rounded, e.g. 1.25 stays 1.25 but a 30-digit
            // value loses its low digits.
            return ((BigDecimal) object).doubleValue();
        }
        if (object instanceof BigInteger) {
            BigInteger bi = (BigInteger) object;
            // 超出long范围的转成Double
            return bi.bitLength() < 64 ? (Object) bi.longValue() : (Object) bi.doubleValue();
        }
        // 整数类Number转成Integer或Long
        if (object instanceof AtomicInteger) {
            return ((AtomicInteger) object).intValue();
        }
        if (object instanceof AtomicLong
                || object instanceof SafeInteger
                || object instanceof LongAccumulator
                || object instanceof LongAdder) {
            // These integer types are returned as long whatever their magnitude.
            return ((Number) object).longValue();
        }
        // 默认其他类型的number转换double
        return ((Number) object).doubleValue();
    }
}
