/*
 * Handles setBreakpointByUrl for a prepared session. It registers the url as a script path, maps
 * the source position through the script's source map, and replaces url with a urlRegex before
 * forwarding. It also hosts the static mapping helpers that DebuggerSetBreakpoint uses. These open
 * the script through the session engine's LibFileSystem, read the source map attached to the
 * channel, and convert between source and target positions. The class is Replayable, and create
 * builds a message that carries url and urlRegex together with a condition.
 */
package kd.sdk.kingscript.debug.client.inspect.domain.request;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.debug.DebugEngineHub;
import kd.sdk.kingscript.debug.client.inspect.command.Command;
import kd.sdk.kingscript.debug.client.inspect.command.Params;
import kd.sdk.kingscript.debug.client.inspect.domain.event.DebuggerScriptParsed;
import kd.sdk.kingscript.debug.client.registry.DebugInfoRegistry;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.KingScriptEngineImpl;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;
import kd.sdk.kingscript.lib.LibFileSystem;
import kd.sdk.kingscript.lib.ScriptPathFormat;
import kd.sdk.kingscript.transpiler.sourcemap.SourceMap;

public class DebuggerSetBreakpointByUrl extends AbstractMethodInterceptor implements DebuggerSwitchEngine.Replayable {

	public static final String METHOD = "Debugger.setBreakpointByUrl";

	@Override
	public String interceptRequest(String debugId, String msg, Command cmd) {
		// register the breakpoint's script path for this debug session
		DebugInfoRegistry dir = DebugInfoRegistry.get();
		String enginePoolName = dir.findEnginePoolName(debugId);
		// An unprepared session forwards its request unmapped and unregistered.
		if (enginePoolName == null) {
			// ignore
			return msg;
		}
		JSONObject params = cmd.getParams().getJSONObject();
		String url = params.getString("url");
		dir.register(debugId, new String[] { url }, enginePoolName, AccountProvider.get().getSessionId(), AccountProvider.get().getUserName());

		// lineNumber must be present or unboxing throws; a missing columnNumber becomes 0.
		int lineNumber = params.getInteger("lineNumber");
		int columnNumber = params.getIntValue("columnNumber");
		SourceMap.Location targetLocation = mappingTargetLocation(cmd.getDebugId(), url, new SourceMap.Location(lineNumber, columnNumber));
		// Null is returned when no engine is found or the source map yields no location.
		if (targetLocation == null) {
			return null;
		} else {
			// 引擎执行的脚本url带有版本标记，按正则匹配
			params.remove("url");
			params.put("urlRegex", DebuggerScriptParsed.urlRegexOf(url));
			// The mapped position is always written back, even when it equals the requested one,
			// because the message is rebuilt anyway to swap url for urlRegex.
			params.put("lineNumber", targetLocation.getLineNumber());
			params.put("columnNumber", targetLocation.getColumnNumber());
			return cmd.toJSONString();
		}
	}

	/**
	 * A null url or urlRegex is sent as an empty string; condition is put as given.
	 */
	public static String create(String url, String urlRegex, int lineNumber, int columnNumber, String condition) {
		JSONObject obj = new JSONObject();
		obj.put("url", url == null ? "" : url);
		obj.put("urlRegex", urlRegex == null ? "" : urlRegex);
		obj.put("lineNumber", lineNumber);
		obj.put("columnNumber", columnNumber);
		obj.put("condition", condition);
		return Command.createMethod(METHOD, new Params(obj)).toJSONString();
	}

	public static String formatScriptPath(String scriptPath) {
		return ScriptPathFormat.format(scriptPath);
	}

	/**
	 * Converts a source position to a target position. It returns null when DebugEngineHub has no
	 * engine for debugId and passes on whatever the source map returns. The channel is closed by
	 * try-with-resources, and an IOException is rethrown as ScriptException.
	 */
	public static SourceMap.Location mappingTargetLocation(String debugId, String scriptPath, SourceMap.Location sourceLocation) {
		KingScriptEngine engine = DebugEngineHub.getEngine(debugId);
		if (engine == null) {
			return null;
		}
		LibFileSystem libFileSystem = engine.unwrap(KingScriptEngineImpl.class).getLibFileSystem();
		try (ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath)) {
			SourceMap sourceMap = bc.getSourceMap();
			return sourceMap.getTargetLocation(sourceLocation);
		} catch (IOException e) {
			throw new ScriptException(e);
		}
	}

	/**
	 * Does the reverse of mappingTargetLocation, mapping an engine-side position back to the
	 * source, with the same null and IOException handling.
	 */
	public static SourceMap.Location mappingSourceLocation(String debugId, String scriptPath, SourceMap.Location targetLocation) {
		KingScriptEngine engine = DebugEngineHub.getEngine(debugId);
		if (engine == null) {
			return null;
		}
		LibFileSystem libFileSystem = engine.unwrap(KingScriptEngineImpl.class).getLibFileSystem();
		try (ByteSeekableByteChannel bc = libFileSystem.newByteChannel(scriptPath)) {
			SourceMap sourceMap = bc.getSourceMap();
			return sourceMap.getSourceLocation(targetLocation);
		} catch (IOException e) {
			throw new ScriptException(e);
		}
	}

	/**
	 * Unlike the interceptor's path, this builder sends the url as given, with long positions and
	 * no urlRegex.
	 */
	public static String createForApi(long cid, String url, long lineNumber, long columnNumber) {
		JSONObject obj = new JSONObject();
		obj.put("url", url);
		obj.put("lineNumber", lineNumber);
		obj.put("columnNumber", columnNumber);
		return Command.createAPI(cid, METHOD, new Params(obj)).toJSONString();
	}

}
