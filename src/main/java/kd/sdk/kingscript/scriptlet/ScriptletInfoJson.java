/*
 * Mutable bean for one editor snippet: key, title, import code and code are plain strings with no
 * checks, and each may be null.
 */
package kd.sdk.kingscript.scriptlet;

/**
 * 代码编辑器的一个代码片段
 */
public class ScriptletInfoJson {

    private String key;
    private String title;
    private String importCode;
    private String code;

    /**
     * The no-arg constructor leaves every field null.
     */
    public ScriptletInfoJson() {
    }

    public ScriptletInfoJson(String key, String title, String importCode, String code) {
        this.key = key;
        this.title = title;
        this.importCode = importCode;
        this.code = code;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImportCode() {
        return importCode;
    }

    public void setImportCode(String importCode) {
        this.importCode = importCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
