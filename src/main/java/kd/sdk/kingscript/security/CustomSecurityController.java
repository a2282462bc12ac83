package kd.sdk.kingscript.security;

import java.util.Map;

/**
 * Pluggable extra check on script information given as a map.
 */
public interface CustomSecurityController {

    /**
     * 自定义检查项。
     *
     * @return false: 不允许
     */
    boolean check(Map<String, Object> scriptInfo);
}
