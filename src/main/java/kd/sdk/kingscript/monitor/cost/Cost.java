package kd.sdk.kingscript.monitor.cost;

import kd.sdk.kingscript.config.AccountProvider;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.monitor.stat.Stat;

import org.slf4j.Logger;

/**
 * Times one operation in wall-clock milliseconds from construction to close, for use in
 * try-with-resources. On close it can log itself, ask Stat to check for a warning, and hands
 * itself to Stat for aggregation when an account id is present. The account comes from
 * AccountProvider at construction time.
 */
public class Cost implements AutoCloseable {

    private static final Logger logger = Logs.getLogger();

    private final String type;

    /**
     * 耗费名称：接口名、函数名、线程名什么的
     */
    private final String name;

    /**
     * 耗费账户id
     */
    private final String accountId;

    /**
     * 切面耗费结束时记录一些异常上下文
     */
    private String exceptionContext;

    /**
     * 耗费时间
     */
    private long cost;

    /**
     * Timing starts when the object is built, not when the try block is entered.
     */
    private long beginTS = System.currentTimeMillis();

    private transient boolean checkWarn;

    private transient boolean logOnClose;


    public static final String COMMON_SCRIPTPATH = "common_scriptpath";

    /**
     * Costs created without a script path are grouped under COMMON_SCRIPTPATH.
     */
    private String scriptPath = COMMON_SCRIPTPATH;

    public Cost(String type, String name) {
        this.type = type;
        this.name = name;
        this.accountId = AccountProvider.get().getAccountId();
    }

    public Cost(String type, String name, String scriptPath) {
        this(type, name);
        this.scriptPath = scriptPath;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getScriptPath() {
        return scriptPath;
    }

    @Override
    public String toString() {
        return "Cost{" + "type='" + type + '\'' + ", cost=" + cost + ", name='" + name + '\'' + ", accountId="
                + accountId + '}';
    }

    public Cost logOnClose() {
        logOnClose = true;
        return this;
    }

    /**
     * close 时检查耗时并打印相关统计日志
     */
    public Cost warnOnClose() {
        checkWarn = true;
        return this;
    }

    @Override
    public void close() {
        // Example: begin 1000, close at 1250 gives cost 250; calling close again recomputes from
        // the same begin time and records again.
        cost = System.currentTimeMillis() - beginTS;
        if (logOnClose) {
            logger.info(toString());
        }

        if (checkWarn) {
            // The warning check runs before aggregation, using the cost just computed.
            Stat.warnCost(this);
        }

        // Costs with no account id are never passed to Stat.stat.
        if (accountId != null) {
            Stat.stat(this);
        }
    }

    public long getCost() {
        return cost;
    }

    public void setExceptionContext(String exceptionContext) {
        this.exceptionContext = exceptionContext;
    }

    public String getExceptionContext() {
        return exceptionContext;
    }
}
