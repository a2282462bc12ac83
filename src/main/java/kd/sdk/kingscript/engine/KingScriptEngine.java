package kd.sdk.kingscript.engine;

import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.engine.bindings.ScriptBindings;
import kd.sdk.kingscript.listener.EngineListener;

/**
 * js脚本引擎。
 */
public interface KingScriptEngine extends AutoCloseable {

    /**
     * 创建KingScriptEngine。
     * @return kd.sdk.kingscript.engine.KingScriptEngine
     */
    static KingScriptEngine create(){
        // Every created engine comes from KingScriptEngineImpl; this interface only exposes it.
        return KingScriptEngineImpl.create();
    }

    /**
     * 创建KingScriptEngine。
     * @param initializer 引擎配置事件
     * @return KingScriptEngine
     */
    static KingScriptEngine create(ScriptInitializer initializer){
        // The initializer receives the ScriptOptions while the engine is being built.
        return KingScriptEngineImpl.create(initializer);
    }

    /**
     * 获取当前线程的KingScriptEngine,必须在{@link KingScriptEngine#enter()},{@link KingScriptEngine#leave()}之间执行。
     * @return 当前线程的KingScriptEngine,没有则返回null。
     */
    static KingScriptEngine getCurrent(){
        // Returns null when called outside enter()/leave() on this thread.
        KingScriptEngineImpl impl = KingScriptEngineImpl.getCurrentEngineImpl();
        // Callers get the top wrapper of the current implementation, not the implementation object
        // itself.
        return impl == null ? null : impl.getTopWrapper();
    }

    /**
     * 进入引擎上下文。
     * @see KingScriptEngine#leave()
     */
    void enter();

    /**
     * 离开引擎上下文。
     * @see KingScriptEngine#enter()
     */
    void leave();

    /**
     * 获取当前{@link KingScriptEngine}实例的脚本空间。
     * @return 脚本空间
     */
    ScriptBindings getBindings();

    /**
     * 载入资源。
     * @param name 资源名称
     * @return 载入结果
     */
    String load(String name);

    /**
     * ts转js脚本内容。
     * @param tsContent ts脚本内容
     * @return js脚本内容
     */
    String ts2js(String tsContent);

    /**
     * 运行js脚本语句。
     * @param jsCode js内容
     * @return 执行结果
     */
    Object evalJavaScript(String jsCode);

    /**
     * 运行js脚本语句。
     * @param statement 一条js语句
     * @return 执行结果
     */
    Object eval(String statement);

    /**
     * 运行js/ts脚本文件。
     * @param path 脚本文件路径
     * @return 执行结果
     */
    Object evalPath(String path);

    /**
     * 引入脚本库。
     * @param path js/ts脚本文件路径
     * @return 执行结果
     */
    Object evalLib(String path);

    /**
     * 按模块id读取所有类型描述信息。
     * @param modules 模块id
     * @return 模块类型信息
     */
    Map<String, List<String>> listModuleTypes(String... modules);

    /**
     * 列出模块下所有类型描述文件的导出信息。
     * @param modules 模块id
     * @return 模块导出信息
     */
    ModuleExports listModuleExports(String... modules);

    /**
     * 增加一个监听器。
     * @param listener 监听器
     */
    void addListener(EngineListener listener);

    /**
     * 移除一个监听器。
     * @param listener 监听器
     */
    void removeListener(EngineListener listener);

    /**
     * 返回所有已注册的监听器。
     * @return {@link EngineListener}
     */
    List<EngineListener> getListeners();

    /**
     * 判断当前引擎否已关闭。
     * @return 当前引擎是否已关闭
     */
    boolean isClosed();

    /**
     * 判断当前引擎是否支持调试。
     * @return 当前引擎是否支持调试
     */
    boolean isDebuggable();

    /**
     * 获取调试地址。
     * @return 调试地址
     */
    String getDebugUrl();

    /**
     * 关闭当前引擎，释放用{@link KingScriptEngine}占用的资源。
     */
    @Override
    void close();

    /**
     * 从{@link KingScriptEngine}实例获取目标对象。
     * @param type 目标对象的类
     * @param <T> 目标对象类型
     * @return 目标对象
     */
    <T> T unwrap(Class<T> type);

}
