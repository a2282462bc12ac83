/*
 * Reads the global names resource once, when the class loads, into a set of allowed names, and
 * answers whether a name may stay on the script global object.
 */
package kd.sdk.kingscript.global;

import java.util.HashSet;
import java.util.Set;

import kd.sdk.kingscript.engine.KingScriptConst;
import kd.sdk.kingscript.util.FileUtil;

/**
 * global names
 */
final class GlobalNamesConf {
    private static final Set<String> nameSet = new HashSet<>();

    static {
        // Turning CR into spaces lets CRLF text split on newline alone; trim then drops the
        // leftover spaces, and blank lines and lines starting with # are skipped.
        String text = FileUtil.readResource(KingScriptConst.engine_global_names_conf).replace('\r', ' ');
        String[] names = text.split("\n");
        for (String name : names) {
            name = name.trim();
            if (name.isEmpty() || name.startsWith("#")) {
                continue;
            }
            nameSet.add(name);
        }
    }

    static boolean allow(String name) {
        return nameSet.contains(name);
    }
}
