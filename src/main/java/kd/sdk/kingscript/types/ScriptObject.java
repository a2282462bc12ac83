package kd.sdk.kingscript.types;

/**
 * 单纯一个java接口，目前没有任何实质作用
 */
public interface ScriptObject {
}
