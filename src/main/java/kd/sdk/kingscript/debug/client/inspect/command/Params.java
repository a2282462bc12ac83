/*
 * Wraps the fastjson object that holds a command's parameters.
 */
package kd.sdk.kingscript.debug.client.inspect.command;

import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

/**
 * 命令的参数
 *
 */
public final class Params {

    private final JSONObject json;

    public Params(JSONObject json) {
        this.json = json;
    }

    public JSONObject getJSONObject() {
        return json;
    }

    /**
     * Returns empty when the name is missing or maps to null, so each caller picks its own
     * default.
     */
    public Optional<Boolean> getBoolean(String name) {
        return Optional.ofNullable(json.getBoolean(name));
    }

    @Override
    public String toString() {
        return json.toJSONString();
    }
}
