package kd.sdk.kingscript.types.wrapper;

import kd.sdk.kingscript.types.ScriptObject;

/**
 * 对 {@link ScriptObject} 类型的接口，包装同类型的类。
 *
 */
public interface ScriptObjectWrapper<T> extends ScriptObject {

    /**
     * 解包装，返回被包装的实际对象
     *
     * @return 被包装的对象实体
     */
    T unwrap();
}
