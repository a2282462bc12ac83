/*
 * Holds one node of a snippet tree: a key, a title, import code, a numeric type and optional code,
 * plus child nodes added one at a time to build the tree.
 */
package kd.sdk.kingscript.scriptlet;

import java.util.ArrayList;
import java.util.List;

public class ScriptletTreeJson {

    private String key;
    private String title;
    private String importCode;
    private int type;
    /**
     * Stays null until setCode is called, because the constructor does not set it.
     */
    private String code;
    /**
     * Starts empty, so getChildren never returns null. The list itself is returned, so callers can
     * also change it.
     */
    private List<ScriptletTreeJson> children = new ArrayList<>(1);

    public ScriptletTreeJson(String key, String title, String importCode, int type) {
        this.key = key;
        this.title = title;
        this.importCode = importCode;
        this.type = type;
    }

    public void addChild(ScriptletTreeJson child) {
        this.children.add(child);
    }

    public List<ScriptletTreeJson> getChildren() {
        return children;
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getImportCode() {
        return importCode;
    }

    public int getType() {
        return type;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
