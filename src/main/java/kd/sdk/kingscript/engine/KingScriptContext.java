/*
 * Wraps one GraalVM polyglot Context together with state tied to it: a lock, a runtime attribute
 * map, the last loaded resource, a bound business app id, the current execution event, and a host
 * context with its host language service. The instance for the calling thread is reached through
 * the engine impl that is current on that thread. hostEnter and hostLeave call non-public methods
 * of the polyglot value dispatch class by reflection; these are resolved once in the static
 * initializer, and the value returned by hostEnter must be passed back to hostLeave.
 * getExecutionStatement turns the stored execution event into a short source snippet.
 */
package kd.sdk.kingscript.engine;

import com.oracle.truffle.host.HostLanguageService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.lib.ByteSeekableByteChannel;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.SourceSection;
import org.graalvm.polyglot.management.ExecutionEvent;

/**
 * {@link KingScriptEngine}依赖的{@link org.graalvm.polyglot.Context}的包装类。
 * @see org.graalvm.polyglot.Context
 */
public final class KingScriptContext {

	/**
	 * 获取当前线程的KingScriptContext,必须在{@link KingScriptEngine}的{@link KingScriptEngine#enter()},{@link KingScriptEngine#leave()}之间执行。
	 * @return 当前线程的KingScriptContext,没有则返回null。
	 */
	public static KingScriptContext get(){
		KingScriptEngineImpl impl = KingScriptEngineImpl.getCurrentEngineImpl();
		return impl == null ? null : impl.getKingScriptContext();
	}

	/**
	 * 创建KingScriptContext
	 * @param ctx {@link org.graalvm.polyglot.Context}
	 * @return KingScriptContext
	 */
	static KingScriptContext create(Context ctx){
		return new KingScriptContext(ctx);
	}

	/**
	 * 调用{@link KingScriptEngine}的{@link KingScriptEngine#load(String name)}时加载的当前{@code name}资源
	 */
	private ByteSeekableByteChannel lastLoaded;

	/**
	 * Only handed out through getLock; nothing in this class acquires it, so callers decide what
	 * it guards.
	 */
	private final ReentrantLock lock = new ReentrantLock();

	/**
	 * 当前正在执行的语句事件
	 */
	private ExecutionEvent executionEvent;

	/**
	 * 包装的目标对象
	 **/
	private Context ctx;

	/**
	 * Passed as the first argument to both reflected host methods, so it must be set through
	 * setHostContext before hostEnter or hostLeave is used.
	 */
	private Object hostContext;

	private HostLanguageService hostLanguageService;

	/**
	 * 最后设置的不为null的{@link HostLanguageService}，全局共用。
	 */
	private static HostLanguageService notNullHostLanguageService;

	static private Method hostEnter, hostLeave;

	static {
		// Runs once when the class loads; if either method cannot be found, ScriptException is
		// thrown and the class fails to initialise.
		try {
			Class<?> pvdCls = Class.forName("com.oracle.truffle.polyglot.PolyglotValueDispatch");
			hostEnter = pvdCls.getDeclaredMethod("hostEnter", Object.class);
			// getDeclaredMethod can return non-public methods, and setAccessible lets invoke call
			// them anyway.
			hostEnter.setAccessible(true);
			hostLeave = pvdCls.getDeclaredMethod("hostLeave", Object.class, Object.class);
			hostLeave.setAccessible(true);
		}catch(Exception e){
			throw new ScriptException(e);
		}
	}

	private KingScriptContext(Context ctx){
		this.ctx = ctx;
	}

	/**
	 * 获取包装的目标对象
	 * @return 包装的目标对象
	 */
	public Context getContext(){
		return ctx;
	}

	public Object getHostContext(){
		return hostContext;
	}

	void setHostContext(Object hostContext){
		this.hostContext = hostContext;
	}

	/**
	 * @return 当前HostLanguageService，没有则返回最后的HostLanguageService
	 */
	public HostLanguageService getHostLanguageService(){
		// The fallback is a static shared by all instances, so a context with no service of its
		// own sees whichever service was last set on any context.
		return hostLanguageService == null ? notNullHostLanguageService : hostLanguageService;
	}

	void setHostLanguageService(HostLanguageService hostLanguageService){
		this.hostLanguageService = hostLanguageService;
		// Only a non-null value updates the global fallback; passing null clears this instance's
		// service but leaves the fallback unchanged.
		if(hostLanguageService != null)
			notNullHostLanguageService = hostLanguageService;
	}

	public ReentrantLock getLock(){
		return lock;
	}

	/**
	 * 运行时属性
	 */
	private Map<String, Object> runtimeAttrMap = new HashMap<>();

	/**
	 * 返回属性
	 * @param key 名称
	 * @return 属性
	 */
	public Object getRuntimeAttr(String key){
		return runtimeAttrMap.get(key);
	}


	public Object removeRuntimeAttr(String key){
		return runtimeAttrMap.remove(key);
	}

	public void setRuntimeAttr(String key, Object value){
		runtimeAttrMap.put(key, value);
	}

	/**
	 * 调用{@link KingScriptEngine}的{@link KingScriptEngine#load(String name)}时加载的当前{@code name}资源。
	 * @return ByteSeekableByteChannel
	 */
	public ByteSeekableByteChannel getLastLoaded(){
		return lastLoaded;
	}

	public void setLastLoaded(ByteSeekableByteChannel lastLoaded){
		this.lastLoaded = lastLoaded;
	}

	/**
	 * 获取绑定的业务应用id
	 * @return bizAppId
	 */
	public String getBizAppId(){
		return bizAppId;
	}

	/**
	 * 设置绑定的业务应用id。
	 * @param bizAppId 业务应用id
	 */
	public void setBizAppId(String bizAppId){
		this.bizAppId = bizAppId;
	}

	/**
	 * 绑定的业务应用id
	 */
	private String bizAppId;

	/**
	 * 利用反射变相进入truffle上下文
	 * @return prev
	 */
	public Object hostEnter() {
		try {
			// The target is static, so the receiver is null; any reflective failure, including an
			// exception thrown inside the target, is wrapped in ScriptException.
			return hostEnter.invoke(null, hostContext);
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

	/**
	 * @return 正在执行的js脚本语句描述。
	 */
	public String getExecutionStatement(){
		// Null is returned when no execution event has been set.
		if(executionEvent != null) {
			SourceSection location = executionEvent.getLocation();
			String fullScript = location.getSource().getCharacters().toString();
			// 列号是行内的，换算为整个脚本内的位置
			int lineStart = location.getSource().getLineStartOffset(location.getStartLine());
			// Lines and columns are 1-based, so the statement starts at lineStart + startColumn -
			// 1, and the -2 begins the snippet one character earlier; e.g. lineStart 100 and
			// column 5 give from 103.
			int from = lineStart + location.getStartColumn() - 2;
			int to;
			// A multi-line statement is cut at the end of its first line; a single-line one shows
			// up to 20 characters past its end column, e.g. lineStart 100 and end column 10 give
			// to 130.
			if(location.getEndLine() != location.getStartLine()) {
				to = lineStart + location.getSource().getLineLength(location.getStartLine());
			}else{
				to = lineStart + location.getEndColumn() + 20;
			}
			// Clamps both ends so substring cannot go out of range near the start or end of the
			// script.
			if(from < 0)
				from = 0;
			if(to > fullScript.length())
				to = fullScript.length();
			String wildCode = fullScript.substring(from, to);
			if(to < fullScript.length())
				wildCode += "...";

			// Format is [name(line,column): snippet] followed by the statement's own text.
			return '['+location.getSource().getName()+'('+location.getStartLine()+','+location.getStartColumn()+"): "+wildCode+"] "+location.getCharacters();
		}
		return null;
	}

	/**
	 * 设置当前正在执行的语句事件
	 * @param executionEvent 当前正在执行的语句事件
	 */
	void setExecutionEvent(ExecutionEvent executionEvent){
		this.executionEvent = executionEvent;
	}

	/**
	 * 利用反射变相离开truffle上下文
	 * @param previous {@link KingScriptContext#hostEnter()}的返回值
	 */
	public void hostLeave(Object previous) {
		try {
			hostLeave.invoke(null, hostContext, previous);
		} catch (Exception e) {
			throw new ScriptException(e);
		}
	}

}
