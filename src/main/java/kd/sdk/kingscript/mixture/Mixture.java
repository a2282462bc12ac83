package kd.sdk.kingscript.mixture;

import kd.sdk.kingscript.types.ScriptObject;

/**
 * 混入对象
 */
public interface Mixture extends ScriptObject {
    /**
     * script对象成员名
     */
    String PROPERTY_SCRIPT_OBJECT = "__scriptObject";

    /**
     * 取script对象
     *
     * @return script对象
     */
    Object get__scriptObject();

    /**
     * 设置script对象
     *
     * @param scriptObject script对象
     */
    void set__scriptObject(Object scriptObject);
}
