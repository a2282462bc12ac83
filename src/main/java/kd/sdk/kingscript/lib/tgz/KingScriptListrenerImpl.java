/*
 * Rebuilds TypeScript declaration text from a parsed file and hands it to a MergerBuilder.
 * Entering a namespace pushes the current class-name set and text map and starts fresh ones.
 * Interfaces, enums and type aliases inside are rendered into the map, and on exit the namespace
 * path, set and map go to mergerClass with the module class set and build time supplied before the
 * walk. Reference directives go to the builder directly. The same instance serves every walk under
 * one index key, so state accumulates.
 */
package kd.sdk.kingscript.lib.tgz;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.sdk.kingscript.lib.tsparser.KingScriptBaseListener;
import kd.sdk.kingscript.lib.tsparser.KingScriptParser;
import kd.sdk.kingscript.util.Tuple;

public class KingScriptListrenerImpl extends KingScriptBaseListener {

    /**
     * 全局组装类
     */
    private MergerBuilder mergerBuilder = new MergerBuilder();

    /**
     * 引用参数
     */
    private Map<String, String> referenceMap = new HashMap<>();

    /**
     * namespace 组
     */
    private List<String> namespaceNameList = new ArrayList<>();

    /**
     * 每个namespace下的每个数据类型的名字，set集合
     */
    private Set<String> namespaceClassSet = new HashSet<>();

    /**
     * namespace 内接口名 下的字符串
     */
    private Map<String, String> namespaceDataMap = new TreeMap<>();

    /**
     * 外层 namespace 的类名集合与字符串，进入内层时压栈
     */
    private Deque<Tuple<Set<String>, Map<String, String>>> outerNamespaceStack = new ArrayDeque<>();

    /**
     * 每一个模块内部的所有类，已经在该模块内部index文件留存
     */
    private Set<String> moduleClassSet = new HashSet<>();

    /**
     * 解析打包时间，入参
     */
    private Long buildTime;

    /**
     * Replaced, not merged, before each walk, and passed by reference to mergerClass at every
     * namespace exit.
     */
    public void setModuleClassSet(Set<String> moduleClassSet) {
        this.moduleClassSet = moduleClassSet;
    }

    public void setBuildTime(Long buildTime) {
        this.buildTime = buildTime;
    }

    public MergerBuilder getMergerBuilder() {
        return mergerBuilder;
    }

    public static final String SPACES = "  ";
    /**
     * Built once in the static block from six SPACES, giving twelve spaces of indent for
     * interface, enum and type lines.
     */
    private static StringBuilder INTERFACE_SPACES = new StringBuilder();
    private static StringBuilder METHOD_SPACES = new StringBuilder();
    private static StringBuilder COMMENT_SPACES = new StringBuilder();

    static {
        // interface 组
        INTERFACE_SPACES.append(SPACES);
        // 第二层
        INTERFACE_SPACES.append(SPACES);
        // 第三层
        INTERFACE_SPACES.append(SPACES);
        // 第四层
        INTERFACE_SPACES.append(SPACES);
        // 第五层
        INTERFACE_SPACES.append(SPACES);
        // 第六层
        INTERFACE_SPACES.append(SPACES);

        // Twelve interface spaces plus two more SPACES give sixteen spaces for members and enum
        // entries.
        METHOD_SPACES.append(INTERFACE_SPACES);
        METHOD_SPACES.append(SPACES);
        METHOD_SPACES.append(SPACES);

        // Four SPACES give eight spaces, so member comments sit to the left of the sixteen-space
        // member lines.
        COMMENT_SPACES.append(SPACES);
        COMMENT_SPACES.append(SPACES);
        COMMENT_SPACES.append(SPACES);
        COMMENT_SPACES.append(SPACES);
    }

    /**
     * Rebuilds each triple-slash reference from its name; the name vite/client gives ///
     * <reference types="vite/client" />. referenceMap keeps only the first text seen for a name,
     * while mergerReference receives every occurrence.
     */
    @Override
    public void enterReferenceDirective(KingScriptParser.ReferenceDirectiveContext ctx) {
        //  /// <reference types="vite/client" />
        StringBuilder writeSB = new StringBuilder();
        writeSB.append("/// <reference types=\"");
        writeSB.append(ctx.referenceName().getText());
        writeSB.append("\" />");
        referenceMap.computeIfAbsent(ctx.referenceName().getText(), k -> {
            return writeSB.toString();
        });
        mergerBuilder.mergerReference(ctx.referenceName().getText(), writeSB.toString());
    }

    /**
     * The enclosing namespace's set and map are saved on the stack before empty ones replace them,
     * so a nested namespace collects its members apart from its parent. The name appended here
     * forms the path on exit.
     */
    @Override
    public void enterNamespaceBlock(KingScriptParser.NamespaceBlockContext ctx) {
        // 1. ctx.namespaceName 获取namespace对象
        String currentNPName = ctx.namespaceName().getText();
        namespaceNameList.add(currentNPName);
        // 2. 每个类引用存储到中存储
        outerNamespaceStack.push(new Tuple<>(namespaceClassSet, namespaceDataMap));
        namespaceClassSet = new HashSet<>();
        namespaceDataMap = new TreeMap<>();
    }

    /**
     * The path joins all open names, so A containing B gives A::B; separate blocks or walks can
     * produce the same path. A namespace is merged only when its class set is non-empty. The set
     * and map are cleared after the mergerClass call and then replaced by the popped outer pair,
     * so the stack needs exactly one entry per open namespace.
     */
    @Override
    public void exitNamespaceBlock(KingScriptParser.NamespaceBlockContext ctx) {
        // 获取完整的路径；这个路径可能会重复
        String namespacePath = String.join("::", namespaceNameList);
        // 归纳到大集合里
        if (null != namespaceClassSet && namespaceClassSet.size() > 0) {
            mergerBuilder.mergerClass(namespacePath, namespaceClassSet, namespaceDataMap, moduleClassSet, buildTime);
        }
        // 弹栈
        namespaceNameList.remove(namespaceNameList.size() - 1);
        // 清理map
        namespaceDataMap.clear();
        namespaceClassSet.clear();
        // 恢复外层
        Tuple<Set<String>, Map<String, String>> outer = outerNamespaceStack.pop();
        namespaceClassSet = outer.getKey();
        namespaceDataMap = outer.getValue();
    }

    /**
     * type 类型存储
     */
    @Override
    public void enterTypeDeclaration(KingScriptParser.TypeDeclarationContext ctx) {
        // Stored under the alias name, replacing earlier text with that name in this namespace,
        // but not added to namespaceClassSet. Every & is padded, so A&B is written as A & B.
        String typeName = ctx.typeDeclarationName().getText();
        StringBuilder writeSB = new StringBuilder();
        writeSB.append(INTERFACE_SPACES);
        writeSB.append("type ").append(typeName).append(" = ");
        writeSB.append(ctx.typeExpression().getText().replace("&", " & "));
        writeSB.append(";");
        namespaceDataMap.put(typeName, writeSB.toString());
    }

    /**
     * enum 枚举内部存储
     */
    @Override
    public void enterEnumDeclaration(KingScriptParser.EnumDeclarationContext ctx) {
        // Header and closing brace sit at twelve spaces, with one entry per line at sixteen; an
        // enum with no entries writes only the header line and the brace. Enums are always added
        // to namespaceClassSet, which makes their namespace eligible for merging.
        String enumName = ctx.enumDeclarationName().getText();
        StringBuilder writeSB = new StringBuilder();
        writeSB.append(INTERFACE_SPACES);
        writeSB.append("enum").append(" ");
        writeSB.append(enumName).append(" ").append("{").append(System.lineSeparator());
        // 枚举类型特有个数
        List<KingScriptParser.EnumExpressionContext> enumExpList = ctx.enumExpression();
        if (null != enumExpList && enumExpList.size() > 0) {
            enumExpList.forEach((data) -> {
                // 执行内部枚举添加
                writeSB.append(METHOD_SPACES);
                writeSB.append(data.getText()).append(System.lineSeparator());
            });
        }
        writeSB.append(INTERFACE_SPACES);
        writeSB.append("}");
        namespaceClassSet.add(enumName);
        namespaceDataMap.put(enumName, writeSB.toString());
    }

    /**
     * 存储一个interface的类, 其它内部数据等用StringBuilder进行存储
     */
    @Override
    public void enterInterfaceBlock(KingScriptParser.InterfaceBlockContext ctx) {
        // 获取interface的名字, 写入；再存储其各个对象类型的字符串
        String interfaceName = ctx.interfaceBlockName().getText();
        // 写入模型
        StringBuilder interfaceWriteSB = new StringBuilder();
        // Header and closing brace sit at twelve spaces and each method or field member at
        // sixteen; the whole text is then stored under the interface name.
        interfaceWriteSB.append(INTERFACE_SPACES);
        interfaceWriteSB.append("interface").append(" ");
        interfaceWriteSB.append(interfaceName).append(" ");
        // 获取模型
        KingScriptParser.InterfaceBlockExtendsContext extendsContext = ctx.interfaceBlockExtends();
        if (null != extendsContext) {
            String superInterfaceName = extendsContext.getText();
            interfaceWriteSB.append("extends").append(" ").append(superInterfaceName).append(" ");
            // Only an interface extending its own name plus _T, such as Foo extends Foo_T, joins
            // namespaceClassSet. Other interfaces are still written to namespaceDataMap but do not
            // make the namespace eligible for merging.
            if (superInterfaceName.equals(interfaceName + "_T")) {
                namespaceClassSet.add(interfaceName);
            }
        }
        interfaceWriteSB.append("{").append(System.lineSeparator());
        // 注入内部的每一个东西
        List<KingScriptParser.InterfaceBlockMemberContext> memberList = ctx.interfaceBlockMember();
        if (null != memberList && memberList.size() > 0) {
            memberList.forEach((data) -> {
                // 1. 添加方法
                KingScriptParser.MethodDeclarationContext method = data.methodDeclaration();
                if (null != method) {
                    StringBuilder writeSB = new StringBuilder();
                    // 增加注释
                    writeSB.append(method.COMMENT() == null ? "" : (COMMENT_SPACES + method.COMMENT().getText() + System.lineSeparator()));
                    writeSB.append(METHOD_SPACES);
                    // Name foo, optional mark ?, parameters a:string and return void give
                    // foo?(a:string):void; with parameter and return text copied as getText()
                    // returns them.
                    writeSB.append(method.methodDeclarationName().getText());
                    writeSB.append(method.QUESTION() == null ? "" : (method.QUESTION().getText()));
                    writeSB.append("(").append(method.paramListDeclaration() == null ? "" : (method.paramListDeclaration().getText())).append(")");
                    writeSB.append(":").append(method.returnDeclaration().getText()).append(";");
                    interfaceWriteSB.append(writeSB).append(System.lineSeparator());
                }

                // 2. 添加内部的一些字段
                KingScriptParser.FieldDeclarationContext field = data.fieldDeclaration();
                if (null != field) {
                    StringBuilder writeSB = new StringBuilder();
                    // 增加注释
                    writeSB.append(field.COMMENT() == null ? "" : (COMMENT_SPACES + field.COMMENT().getText() + System.lineSeparator()));
                    writeSB.append(METHOD_SPACES);
                    // A readonly field id of type string gives readonly id:string; at sixteen
                    // spaces.
                    writeSB.append(field.READONLY() == null ? "" : (field.READONLY().getText() + " "));
                    writeSB.append(field.fieldDeclarationName().getText());
                    writeSB.append(":").append(field.classTypeObject().getText()).append(";");
                    interfaceWriteSB.append(writeSB).append(System.lineSeparator());
                }
            });
        }
        interfaceWriteSB.append(INTERFACE_SPACES);
        interfaceWriteSB.append("}");
        // A later interface with the same name in this namespace replaces this text, and the
        // TreeMap keeps the entries sorted by name.
        namespaceDataMap.put(interfaceName, interfaceWriteSB.toString());
    }

}
