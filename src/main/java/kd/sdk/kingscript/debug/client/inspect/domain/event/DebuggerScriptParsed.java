/*
 * Records which script id the engine gave each script path, and rewrites the event url to that
 * path. The url loses its version suffix and is normalized with ScriptPathFormat.format. It is
 * then stored with its scriptId in DebugInfoRegistry for this debugId and written back into the
 * event. The static helpers apply the same normalization, so lookups by path match what was
 * stored.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.event;

import com.alibaba.fastjson.JSONObject;

import java.util.regex.Pattern;

import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.lib.ScriptPathFormat;

/**
 * 脚本解析事件
 *
 */
public class DebuggerScriptParsed extends AbstractEventInterceptor {

    public static final String METHOD = "Debugger.scriptParsed";

    public static final String REQUEST_MESSAGE =
            Command.createEvent(METHOD, null).toJSONString();

    @Override
    public String interceptPush(String debugId, String msg, JSONObject msgJsonObject) {
        JSONObject params = msgJsonObject.getJSONObject(Command.PARAMS);
        String url = params.getString("url");
        url = ScriptPathFormat.format(scriptPathOf(url));
        String scriptId = params.getString("scriptId");
        DebugInfoRegistry.get().setScriptId(debugId, url, scriptId);
        params.put("url", url);
        return msgJsonObject.toJSONString();
    }

    /**
     * inspector以Source名称作为脚本url，引擎执行脚本时名称带有版本标记：path(version_hash)[-seq].mjs
     *
     * @param url inspector报告的脚本url
     * @return 脚本路径
     */
    public static String scriptPathOf(String url) {
        // Example: for a/b.js(abc)-1.mjs the last '(' is at index 6, giving a/b.js; a url without
        // the .mjs ending, or with '(' only at index 0, is returned as given.
        int p = url.lastIndexOf('(');
        if (p > 0 && url.endsWith(".mjs")) {
            return url.substring(0, p);
        }
        return url;
    }

    /**
     * 匹配脚本各版本url的正则
     */
    public static String urlRegexOf(String scriptPath) {
        // Pattern.quote makes dots and brackets in the path match literally, so only versioned
        // .mjs urls of exactly this path match.
        return "^" + Pattern.quote(ScriptPathFormat.format(scriptPath)) + "\\(.*\\.mjs$";
    }

    public static String getScriptId(String debugId, String scriptPath) {
        scriptPath = ScriptPathFormat.format(scriptPath);
        return DebugInfoRegistry.get().getScriptId(debugId, scriptPath);
    }
    
}
