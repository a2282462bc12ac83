package kd.sdk.kingscript.types;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface ScriptExecutable extends ScriptObject {
    /**
     * 执行对象方法
     *
     * @param arguments 参数
     * @return 返回值
     */
    Object execute(ScriptValue... arguments);
}
