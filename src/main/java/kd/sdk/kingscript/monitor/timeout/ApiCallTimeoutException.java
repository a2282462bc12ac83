/*
 * Unchecked exception that TimeoutChecker.check throws when a Java call outlives its limit.
 */
package kd.sdk.kingscript.monitor.timeout;

/**
 * API调用超时异常
 */
public class ApiCallTimeoutException extends RuntimeException {

    public ApiCallTimeoutException(String msg) {
        super(msg);
    }

}
