package kd.sdk.kingscript.lib.tsparser;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * This interface defines a complete generic visitor for a parse tree produced
 * by {@link KingScriptParser}.
 *
 * @param <T> The return type of the visit operation. Use {@link Void} for
 * operations with no return type.
 */
public interface KingScriptVisitor<T> extends ParseTreeVisitor<T> {
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#keywordList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitKeywordList(KingScriptParser.KeywordListContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#startRule}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStartRule(KingScriptParser.StartRuleContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#statement}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatement(KingScriptParser.StatementContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#statementList}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitStatementList(KingScriptParser.StatementListContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#exportDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitExportDeclaration(KingScriptParser.ExportDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#referenceDirective}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReferenceDirective(KingScriptParser.ReferenceDirectiveContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#referenceName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReferenceName(KingScriptParser.ReferenceNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#declareGlobalBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitDeclareGlobalBlock(KingScriptParser.DeclareGlobalBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#namespaceBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamespaceBlock(KingScriptParser.NamespaceBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#namespaceName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitNamespaceName(KingScriptParser.NamespaceNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#typeDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeDeclaration(KingScriptParser.TypeDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#typeDeclarationName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeDeclarationName(KingScriptParser.TypeDeclarationNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#typeExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitTypeExpression(KingScriptParser.TypeExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#enumDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumDeclaration(KingScriptParser.EnumDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#enumDeclarationName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumDeclarationName(KingScriptParser.EnumDeclarationNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#enumExpression}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitEnumExpression(KingScriptParser.EnumExpressionContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#interfaceBlock}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceBlock(KingScriptParser.InterfaceBlockContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#interfaceBlockMember}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceBlockMember(KingScriptParser.InterfaceBlockMemberContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#interfaceBlockExtends}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceBlockExtends(KingScriptParser.InterfaceBlockExtendsContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#interfaceBlockName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitInterfaceBlockName(KingScriptParser.InterfaceBlockNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#methodDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMethodDeclaration(KingScriptParser.MethodDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#methodDeclarationName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitMethodDeclarationName(KingScriptParser.MethodDeclarationNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#fieldDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldDeclaration(KingScriptParser.FieldDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#fieldDeclarationName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitFieldDeclarationName(KingScriptParser.FieldDeclarationNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#paramListDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamListDeclaration(KingScriptParser.ParamListDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#paramDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamDeclaration(KingScriptParser.ParamDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#paramOneDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamOneDeclaration(KingScriptParser.ParamOneDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#paramFunctionDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamFunctionDeclaration(KingScriptParser.ParamFunctionDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#paramFunctionBody}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamFunctionBody(KingScriptParser.ParamFunctionBodyContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#paramFunctionDeclarationName}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitParamFunctionDeclarationName(KingScriptParser.ParamFunctionDeclarationNameContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#returnDeclaration}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitReturnDeclaration(KingScriptParser.ReturnDeclarationContext ctx);
	/**
	 * Visit a parse tree produced by {@link KingScriptParser#classTypeObject}.
	 * @param ctx the parse tree
	 * @return the visitor result
	 */
	T visitClassTypeObject(KingScriptParser.ClassTypeObjectContext ctx);
}
