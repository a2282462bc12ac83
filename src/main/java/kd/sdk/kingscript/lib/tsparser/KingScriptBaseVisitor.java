/*
 * Gives every KingScriptVisitor method a default that descends into the node's children and
 * returns their combined result, so a subclass overrides only the rules that should produce a
 * value. Traversal starts with visit(tree), which calls the node's accept and dispatches to the
 * matching method here. Unlike the listener, each method controls descent: an override that does
 * not call visitChildren stops the walk below that node. Child results are combined by
 * aggregateResult, which by default keeps the most recent child's result.
 */
package kd.sdk.kingscript.lib.tsparser;

import org.antlr.v4.runtime.tree.AbstractParseTreeVisitor;

/**
 * This class provides an empty implementation of {@link KingScriptVisitor},
 * which can be extended to create a visitor which only needs to handle a subset
 * of the available methods.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public class KingScriptBaseVisitor<T> extends AbstractParseTreeVisitor<T> implements KingScriptVisitor<T> {
	@Override
	public T visitKeywordList(KingScriptParser.KeywordListContext ctx) {
		// visitChildren starts from defaultResult(), which is null unless overridden. It visits
		// each child in order while shouldVisitNextChild returns true and folds each result in
		// with aggregateResult. With the defaults, a node whose children yield a, b and c returns
		// c. If the last child is a token, visitTerminal gives null, so the node returns null.
		return visitChildren(ctx);
	}

	@Override
	public T visitStartRule(KingScriptParser.StartRuleContext ctx) {
		// When a visit starts at a startRule context, overriding only this method and returning
		// without calling visitChildren stops the whole traversal at the root.
		return visitChildren(ctx);
	}

	@Override
	public T visitStatement(KingScriptParser.StatementContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitStatementList(KingScriptParser.StatementListContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitExportDeclaration(KingScriptParser.ExportDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitReferenceDirective(KingScriptParser.ReferenceDirectiveContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitReferenceName(KingScriptParser.ReferenceNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitDeclareGlobalBlock(KingScriptParser.DeclareGlobalBlockContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitNamespaceBlock(KingScriptParser.NamespaceBlockContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitNamespaceName(KingScriptParser.NamespaceNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitTypeDeclaration(KingScriptParser.TypeDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitTypeDeclarationName(KingScriptParser.TypeDeclarationNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitTypeExpression(KingScriptParser.TypeExpressionContext ctx) {
		// To build a value from a subtree, override a method and call visitChildren or visit on
		// specific children, then combine the results. Alternatively, override aggregateResult
		// once to merge child results, such as summing counts, for every rule at once.
		return visitChildren(ctx);
	}

	@Override
	public T visitEnumDeclaration(KingScriptParser.EnumDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitEnumDeclarationName(KingScriptParser.EnumDeclarationNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitEnumExpression(KingScriptParser.EnumExpressionContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitInterfaceBlock(KingScriptParser.InterfaceBlockContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitInterfaceBlockMember(KingScriptParser.InterfaceBlockMemberContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitInterfaceBlockExtends(KingScriptParser.InterfaceBlockExtendsContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitInterfaceBlockName(KingScriptParser.InterfaceBlockNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitMethodDeclaration(KingScriptParser.MethodDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitMethodDeclarationName(KingScriptParser.MethodDeclarationNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFieldDeclaration(KingScriptParser.FieldDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitFieldDeclarationName(KingScriptParser.FieldDeclarationNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitParamListDeclaration(KingScriptParser.ParamListDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitParamDeclaration(KingScriptParser.ParamDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitParamOneDeclaration(KingScriptParser.ParamOneDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitParamFunctionDeclaration(KingScriptParser.ParamFunctionDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitParamFunctionBody(KingScriptParser.ParamFunctionBodyContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitParamFunctionDeclarationName(KingScriptParser.ParamFunctionDeclarationNameContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitReturnDeclaration(KingScriptParser.ReturnDeclarationContext ctx) {
		return visitChildren(ctx);
	}

	@Override
	public T visitClassTypeObject(KingScriptParser.ClassTypeObjectContext ctx) {
		// A node with no children returns defaultResult() directly, since the child loop never
		// runs.
		return visitChildren(ctx);
	}
}
