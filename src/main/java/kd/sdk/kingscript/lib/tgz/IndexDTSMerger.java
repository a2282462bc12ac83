/*
 * Parses declaration files with the KingScript ANTLR lexer and parser, then walks each tree with a
 * listener shared by every file of the same parent module. Listeners live in a static map keyed by
 * module mark and name. The constructor creates them and merger reuses them, so successive files
 * accumulate into one builder, which writes the merged text to indexDTSPath after each walk.
 * destoryListener drops all accumulated state for every key.
 */
package kd.sdk.kingscript.lib.tgz;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.sdk.kingscript.lib.tsparser.KingScriptLexer;
import kd.sdk.kingscript.lib.tsparser.KingScriptParser;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

public class IndexDTSMerger {

    private static Map<String, KingScriptListrenerImpl> listenerMap = new ConcurrentHashMap<>();

    private String indexDTSPath;

    public static void destoryListener() {
        listenerMap.clear();
    }

    public IndexDTSMerger(String indexDTSPath, String parentModuleMark, String parentModuleName) {
        // A listener is created only when none exists for the key, so building another merger for
        // the same module keeps the declarations already gathered.
        String indexDTSKey = getIndexDTSKey(parentModuleMark, parentModuleName);
        listenerMap.computeIfAbsent(indexDTSKey, k -> {
            return new KingScriptListrenerImpl();
        });
        this.indexDTSPath = indexDTSPath;
    }

    /**
     * 单一模块下， 只有index文件会有模块分割;
     * 如果同时打包本地文件和远程jar时，需要parentModuleMark来区分
     */
    private String getIndexDTSKey(String parentModuleMark, String parentModuleName) {
        // Plain concatenation: mark /a and name m give /a::m, and a null part appears as the text
        // null.
        return parentModuleMark + "::" + parentModuleName;
    }

    /**
     * DTS文件合并
     */
    public void merger(DependenciesTSEntity depenTSEntity, String filePath, Long buildTime, Set<String> moduleClassSet) {
        // 1. 确定不同的模块执行合并时，针对不同的index.d.ts文件提供合并
        String indexDTSKey = getIndexDTSKey(depenTSEntity.getParentModuleMark(), depenTSEntity.getParentModuleName());
        // 2. 创建抽象语义树
        KingScriptParser.StartRuleContext kingscriptTree = gennerParserTree(filePath);
        // 3. 构造监听器
        ParseTreeWalker walker = new ParseTreeWalker();
        // Found only if some constructor used the same mark and name as this entity. Build time
        // and class set are set before the walk because the listener reads them on each namespace
        // exit.
        KingScriptListrenerImpl listener = listenerMap.get(indexDTSKey);
        // 3.1 打包时间：如果存在多个相同TS类结构，则取打包时间靠后的
        listener.setBuildTime(buildTime);
        // 3.2 类名：每个引用包的类PSI对象，每个节点比对这个列表
        listener.setModuleClassSet(moduleClassSet);
        // 4. 遍历
        walker.walk(listener, kingscriptTree);
        // 结束全局
        listener.getMergerBuilder().setParentModuleMark(depenTSEntity.getParentModuleMark());
        listener.getMergerBuilder().setParentModuleName(depenTSEntity.getParentModuleName());
        listener.getMergerBuilder().setTsDepenList(depenTSEntity.getTsDepenList());
        // Writes after every walk, using this entity's parent mark, name and dependency list. The
        // output holds everything merged under this key so far, not just this file.
        listener.getMergerBuilder().write(indexDTSPath);
    }

    /**
     * 生成解析器构造树
     */
    public KingScriptParser.StartRuleContext gennerParserTree(String filePath) {
        // The whole file is read. An IOException is rethrown as a RuntimeException, and parsing
        // begins at the start rule.
        CharStream charStreams = null;
        try {
            charStreams = CharStreams.fromPath(Paths.get(filePath));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        KingScriptLexer lexer = new KingScriptLexer(charStreams);
        CommonTokenStream tokens = new CommonTokenStream(lexer);
        KingScriptParser parser = new KingScriptParser(tokens);
        KingScriptParser.StartRuleContext kingscriptTree = parser.startRule();
        return kingscriptTree;
    }

}
