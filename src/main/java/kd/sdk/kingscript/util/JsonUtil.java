/*
 * Passes straight through to fastjson's JSON methods to parse text into an object or an array and
 * to serialize any object.
 */
package kd.sdk.kingscript.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * JSON工具
 */
public final class JsonUtil {

    private JsonUtil() {
    }

    public static JSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }

    public static JSONArray parseArray(String text) {
        return JSON.parseArray(text);
    }

    public static String toJSONString(Object obj) {
        return JSON.toJSONString(obj);
    }
}
