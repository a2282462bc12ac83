/*
 * Turns an interceptor class's simple name into a "Domain.method" name by stripping one of five
 * domain prefixes, none of which is a prefix of another.
 */
package kd.sdk.kingscript.debug.client.inspect.domain;

import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.debug.client.inspect.interceptor.CommandInterceptor;

public final class Domains {
    private static final Set<String> domainNames = new HashSet<>();
    static {
        domainNames.add(Debugger.class.getSimpleName());
        domainNames.add(Profiler.class.getSimpleName());
        domainNames.add(Runtime.class.getSimpleName());
        domainNames.add(Schema.class.getSimpleName());
        domainNames.add(Target.class.getSimpleName());
    }

    public static <T extends CommandInterceptor> String getMethod(Class<T> cls) {
        String name = cls.getSimpleName();
        for (String domain : domainNames) {
            if (name.startsWith(domain)) {
                // Example: DebuggerSetBreakpointByUrl gives "Debugger.setBreakpointByUrl"; the
                // name must be longer than the prefix, since the next character is read.
                return domain + "." + Character.toLowerCase(name.charAt(domain.length())) + name.substring(domain.length() + 1);
            }
        }
        // When no prefix matches, the simple name is returned unchanged.
        return name;
    }
}
