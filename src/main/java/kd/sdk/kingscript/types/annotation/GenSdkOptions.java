package kd.sdk.kingscript.types.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description SDK的额外选项配置注解
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface GenSdkOptions {

    /**
     * @return 生成SDK_java代码时是否优化接口的默认方法(default).<br>
     * TRUE:
     * <pre>
     *   默认情况下,将声明为接口的默认方法的代码摘录到单独的抽象类中,提供这些方法的默认实现。<br>
     *   这可以解决生成法代码时，由于重写其他接口声明的默认方法而重复代码的问题。
     * </pre>
     * FALSE:
     * <pre>
     *   原样生成代码
     * </pre>
     */
    boolean optionalDefaultMethod() default true;

    /**
     * @return 表示某些继承类型不需要在SDK代码中体现<br>
     * e.g.
     * <pre>
     *   public interface B extends List{
     *
     *   }
     *   生成SDK代码时,如果不想在B接口中体现继承关系,可以使用 {@code excludeInherited = @Types(@Types.Type(List.class))}
     * </pre>
     */
    Types excludeInherited() default @Types(@Types.Type(Void.class));

}
