/*
 * Supplies a do-nothing body for every callback in KingScriptListener, so a subclass overrides
 * only the rule events it needs. An ANTLR ParseTreeWalker drives it depth-first. For each rule
 * node it calls enterEveryRule, then the rule-specific enter method, walks the children, then
 * calls the rule-specific exit method and finally exitEveryRule. Tokens arrive through
 * visitTerminal, and nodes inserted by error recovery arrive through visitErrorNode. The class
 * holds no state, so one instance can be reused across walks unless a subclass adds fields.
 */
package kd.sdk.kingscript.lib.tsparser;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of {@link KingScriptListener},
 * which can be extended to create a listener which only needs to handle a subset
 * of the available methods.
 */
public class KingScriptBaseListener implements KingScriptListener {
	/**
	 * Each enter/exit pair fires once per matching rule node. The enter call comes before any
	 * child of that node is walked and the exit call comes after all of them, so state pushed in
	 * an enter override can be popped in the matching exit override.
	 */
	@Override
	public void enterKeywordList(KingScriptParser.KeywordListContext ctx) { }

	@Override
	public void exitKeywordList(KingScriptParser.KeywordListContext ctx) { }

	/**
	 * When the walk begins at a startRule context, this is the first rule-specific callback and
	 * exitStartRule is the last. That makes the pair a natural place to set up and finish per-walk
	 * results.
	 */
	@Override
	public void enterStartRule(KingScriptParser.StartRuleContext ctx) { }

	@Override
	public void exitStartRule(KingScriptParser.StartRuleContext ctx) { }

	@Override
	public void enterStatement(KingScriptParser.StatementContext ctx) { }

	@Override
	public void exitStatement(KingScriptParser.StatementContext ctx) { }

	@Override
	public void enterStatementList(KingScriptParser.StatementListContext ctx) { }

	@Override
	public void exitStatementList(KingScriptParser.StatementListContext ctx) { }

	@Override
	public void enterExportDeclaration(KingScriptParser.ExportDeclarationContext ctx) { }

	@Override
	public void exitExportDeclaration(KingScriptParser.ExportDeclarationContext ctx) { }

	@Override
	public void enterReferenceDirective(KingScriptParser.ReferenceDirectiveContext ctx) { }

	@Override
	public void exitReferenceDirective(KingScriptParser.ReferenceDirectiveContext ctx) { }

	@Override
	public void enterReferenceName(KingScriptParser.ReferenceNameContext ctx) { }

	@Override
	public void exitReferenceName(KingScriptParser.ReferenceNameContext ctx) { }

	@Override
	public void enterDeclareGlobalBlock(KingScriptParser.DeclareGlobalBlockContext ctx) { }

	@Override
	public void exitDeclareGlobalBlock(KingScriptParser.DeclareGlobalBlockContext ctx) { }

	/**
	 * Because the exit call runs only after the whole subtree has been walked, a subclass can push
	 * the current namespace here and pop it in exitNamespaceBlock. Nested blocks then see the
	 * innermost name, and the outer name comes back after the inner block ends.
	 */
	@Override
	public void enterNamespaceBlock(KingScriptParser.NamespaceBlockContext ctx) { }

	@Override
	public void exitNamespaceBlock(KingScriptParser.NamespaceBlockContext ctx) { }

	@Override
	public void enterNamespaceName(KingScriptParser.NamespaceNameContext ctx) { }

	@Override
	public void exitNamespaceName(KingScriptParser.NamespaceNameContext ctx) { }

	@Override
	public void enterTypeDeclaration(KingScriptParser.TypeDeclarationContext ctx) { }

	@Override
	public void exitTypeDeclaration(KingScriptParser.TypeDeclarationContext ctx) { }

	@Override
	public void enterTypeDeclarationName(KingScriptParser.TypeDeclarationNameContext ctx) { }

	@Override
	public void exitTypeDeclarationName(KingScriptParser.TypeDeclarationNameContext ctx) { }

	@Override
	public void enterTypeExpression(KingScriptParser.TypeExpressionContext ctx) { }

	@Override
	public void exitTypeExpression(KingScriptParser.TypeExpressionContext ctx) { }

	@Override
	public void enterEnumDeclaration(KingScriptParser.EnumDeclarationContext ctx) { }

	@Override
	public void exitEnumDeclaration(KingScriptParser.EnumDeclarationContext ctx) { }

	@Override
	public void enterEnumDeclarationName(KingScriptParser.EnumDeclarationNameContext ctx) { }

	@Override
	public void exitEnumDeclarationName(KingScriptParser.EnumDeclarationNameContext ctx) { }

	@Override
	public void enterEnumExpression(KingScriptParser.EnumExpressionContext ctx) { }

	@Override
	public void exitEnumExpression(KingScriptParser.EnumExpressionContext ctx) { }

	@Override
	public void enterInterfaceBlock(KingScriptParser.InterfaceBlockContext ctx) { }

	@Override
	public void exitInterfaceBlock(KingScriptParser.InterfaceBlockContext ctx) { }

	@Override
	public void enterInterfaceBlockMember(KingScriptParser.InterfaceBlockMemberContext ctx) { }

	@Override
	public void exitInterfaceBlockMember(KingScriptParser.InterfaceBlockMemberContext ctx) { }

	@Override
	public void enterInterfaceBlockExtends(KingScriptParser.InterfaceBlockExtendsContext ctx) { }

	@Override
	public void exitInterfaceBlockExtends(KingScriptParser.InterfaceBlockExtendsContext ctx) { }

	@Override
	public void enterInterfaceBlockName(KingScriptParser.InterfaceBlockNameContext ctx) { }

	@Override
	public void exitInterfaceBlockName(KingScriptParser.InterfaceBlockNameContext ctx) { }

	/**
	 * Overrides of these pairs receive the same context object on enter and exit. A subclass can
	 * therefore key a map by ctx to carry data from one callback to the other.
	 */
	@Override
	public void enterMethodDeclaration(KingScriptParser.MethodDeclarationContext ctx) { }

	@Override
	public void exitMethodDeclaration(KingScriptParser.MethodDeclarationContext ctx) { }

	@Override
	public void enterMethodDeclarationName(KingScriptParser.MethodDeclarationNameContext ctx) { }

	@Override
	public void exitMethodDeclarationName(KingScriptParser.MethodDeclarationNameContext ctx) { }

	@Override
	public void enterFieldDeclaration(KingScriptParser.FieldDeclarationContext ctx) { }

	@Override
	public void exitFieldDeclaration(KingScriptParser.FieldDeclarationContext ctx) { }

	@Override
	public void enterFieldDeclarationName(KingScriptParser.FieldDeclarationNameContext ctx) { }

	@Override
	public void exitFieldDeclarationName(KingScriptParser.FieldDeclarationNameContext ctx) { }

	@Override
	public void enterParamListDeclaration(KingScriptParser.ParamListDeclarationContext ctx) { }

	@Override
	public void exitParamListDeclaration(KingScriptParser.ParamListDeclarationContext ctx) { }

	@Override
	public void enterParamDeclaration(KingScriptParser.ParamDeclarationContext ctx) { }

	@Override
	public void exitParamDeclaration(KingScriptParser.ParamDeclarationContext ctx) { }

	@Override
	public void enterParamOneDeclaration(KingScriptParser.ParamOneDeclarationContext ctx) { }

	@Override
	public void exitParamOneDeclaration(KingScriptParser.ParamOneDeclarationContext ctx) { }

	@Override
	public void enterParamFunctionDeclaration(KingScriptParser.ParamFunctionDeclarationContext ctx) { }

	@Override
	public void exitParamFunctionDeclaration(KingScriptParser.ParamFunctionDeclarationContext ctx) { }

	@Override
	public void enterParamFunctionBody(KingScriptParser.ParamFunctionBodyContext ctx) { }

	@Override
	public void exitParamFunctionBody(KingScriptParser.ParamFunctionBodyContext ctx) { }

	@Override
	public void enterParamFunctionDeclarationName(KingScriptParser.ParamFunctionDeclarationNameContext ctx) { }

	@Override
	public void exitParamFunctionDeclarationName(KingScriptParser.ParamFunctionDeclarationNameContext ctx) { }

	@Override
	public void enterReturnDeclaration(KingScriptParser.ReturnDeclarationContext ctx) { }

	@Override
	public void exitReturnDeclaration(KingScriptParser.ReturnDeclarationContext ctx) { }

	@Override
	public void enterClassTypeObject(KingScriptParser.ClassTypeObjectContext ctx) { }

	@Override
	public void exitClassTypeObject(KingScriptParser.ClassTypeObjectContext ctx) { }

	/**
	 * Runs before the rule-specific enter method for every rule node, whatever the rule type. An
	 * override here sees all rules, for example to count nodes or track nesting depth.
	 */
	@Override public void enterEveryRule(ParserRuleContext ctx) { }
	/**
	 * Runs after the rule-specific exit method, so it is the last callback the walker makes for a
	 * node.
	 */
	@Override public void exitEveryRule(ParserRuleContext ctx) { }
	/**
	 * Called once per token leaf. An override can read the token text with node.getText().
	 */
	@Override public void visitTerminal(TerminalNode node) { }
	/**
	 * Called for error nodes the parser inserts during error recovery. With this empty body, such
	 * nodes pass through a walk unnoticed unless the parser's error listeners report them.
	 */
	@Override public void visitErrorNode(ErrorNode node) { }
}
