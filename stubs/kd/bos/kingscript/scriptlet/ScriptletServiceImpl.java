/*
 * Stand-in for the host platform's kd.bos.kingscript.scriptlet.ScriptletServiceImpl (Kingdee code, not served by any
 * registry), the default that ScriptletService.create() loads: it serves the code editor's snippet catalogue from the
 * data file scriptlets.json beside it (nodes: key, title, type 0 folder / 1 snippet, importCode, code, children).
 */
package kd.bos.kingscript.scriptlet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.sdk.kingscript.scriptlet.ScriptletInfoJson;
import kd.sdk.kingscript.scriptlet.ScriptletService;
import kd.sdk.kingscript.scriptlet.ScriptletTreeJson;
import kd.sdk.kingscript.util.FileUtil;
import kd.sdk.kingscript.util.JsonUtil;

public class ScriptletServiceImpl extends ScriptletService {

    private final List<ScriptletTreeJson> tree = new ArrayList<>();
    private final Map<String, ScriptletInfoJson> fragments = new LinkedHashMap<>();

    public ScriptletServiceImpl() {
        JSONArray nodes = JsonUtil.parseArray(FileUtil.readResource("/kd/bos/kingscript/scriptlet/scriptlets.json"));
        for (int i = 0; i < nodes.size(); i++) {
            tree.add(toTree(nodes.getJSONObject(i)));
        }
    }

    private ScriptletTreeJson toTree(JSONObject node) {
        ScriptletTreeJson treeNode = new ScriptletTreeJson(node.getString("key"), node.getString("title"),
                node.getString("importCode"), node.getIntValue("type"));
        String code = node.getString("code");
        if (code != null) {
            treeNode.setCode(code);
            fragments.put(treeNode.getKey(), new ScriptletInfoJson(treeNode.getKey(), treeNode.getTitle(), treeNode.getImportCode(), code));
        }
        JSONArray children = node.getJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                treeNode.addChild(toTree(children.getJSONObject(i)));
            }
        }
        return treeNode;
    }

    @Override
    public List<ScriptletTreeJson> getCodeEditorFragmentTree() {
        return tree;
    }

    @Override
    public List<ScriptletInfoJson> getCodeEditorFragment(String[] keys) {
        List<ScriptletInfoJson> ret = new ArrayList<>(keys.length);
        for (String key : keys) {
            ScriptletInfoJson fragment = fragments.get(key);
            if (fragment != null) {
                ret.add(fragment);
            }
        }
        return ret;
    }
}
