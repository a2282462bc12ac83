/*
 * KingScript .d.ts grammar: parses the type declaration files that Kingdee's SDK generator writes
 * (declare global { namespace $ { namespace kd.sdk.x { interface ... type ... enum ... } } } export {};)
 */
grammar KingScript;

keywordList
    : NEW | DELETE | TYPE | ENUM | INTERFACE | NAMESPACE | DECLARE | GLOBAL | EXPORT | EXTENDS | READONLY
    | FUNCTION | DEFAULT | IMPORT | FROM | AS | CLASS | CONST | LET | VAR | IN | IS | KEYOF | TYPEOF
    ;

startRule
    : statementList? EOF
    ;

statement
    : referenceDirective
    | declareGlobalBlock
    | namespaceBlock
    | typeDeclaration
    | enumDeclaration
    | interfaceBlock
    | exportDeclaration
    | DECLARE? FUNCTION methodDeclaration
    | DECLARE? (CONST | LET | VAR) fieldDeclaration
    | IMPORT (~SEMI)* SEMI
    | COMMENT
    | SEMI
    ;

statementList
    : statement+
    ;

exportDeclaration
    : EXPORT (LBRACE (Identifier (COMMA Identifier)*)? RBRACE SEMI? | DEFAULT Identifier SEMI? | statement)
    ;

referenceDirective
    : REFERENCE_START referenceName REFERENCE_END
    ;

referenceName
    : (~REFERENCE_END)+
    ;

declareGlobalBlock
    : DECLARE GLOBAL LBRACE statementList? RBRACE
    ;

namespaceBlock
    : DECLARE? NAMESPACE namespaceName LBRACE statementList? RBRACE
    ;

namespaceName
    : (Identifier | keywordList) (DOT (Identifier | keywordList))*
    ;

typeDeclaration
    : DECLARE? TYPE typeDeclarationName ASSIGN typeExpression SEMI
    ;

typeDeclarationName
    : Identifier (LT (~GT)+ GT)?
    ;

typeExpression
    : (LBRACE interfaceBlockMember* RBRACE | ~(SEMI | LBRACE | RBRACE))+
    ;

enumDeclaration
    : DECLARE? CONST? ENUM enumDeclarationName LBRACE (COMMENT | enumExpression)* RBRACE
    ;

enumDeclarationName
    : Identifier
    ;

enumExpression
    : (Identifier | keywordList | StringLiteral) (ASSIGN (~(COMMA | RBRACE | COMMENT))+)? COMMA?
    ;

interfaceBlock
    : DECLARE? INTERFACE interfaceBlockName (EXTENDS interfaceBlockExtends)? LBRACE interfaceBlockMember* RBRACE
    ;

interfaceBlockMember
    : methodDeclaration
    | fieldDeclaration
    | COMMENT
    | SEMI
    ;

interfaceBlockExtends
    : classTypeObject (COMMA classTypeObject)*
    ;

interfaceBlockName
    : Identifier (LT (~GT)+ GT)?
    ;

methodDeclaration
    : COMMENT? methodDeclarationName QUESTION? LPAREN paramListDeclaration? RPAREN (COLON returnDeclaration)? (SEMI | COMMA)?
    ;

methodDeclarationName
    : (Identifier | keywordList | StringLiteral) (LT (~GT)+ GT)?
    ;

fieldDeclaration
    : COMMENT? READONLY? fieldDeclarationName COLON classTypeObject (SEMI | COMMA)?
    ;

fieldDeclarationName
    : (Identifier | keywordList | StringLiteral | NumberLiteral) QUESTION?
    | LBRACK Identifier COLON classTypeObject RBRACK
    ;

paramListDeclaration
    : paramDeclaration (COMMA paramDeclaration)* COMMA?
    ;

paramDeclaration
    : paramFunctionDeclaration
    | paramOneDeclaration
    ;

paramOneDeclaration
    : ELLIPSIS? (Identifier | keywordList) QUESTION? (COLON classTypeObject)?
    ;

paramFunctionDeclaration
    : ELLIPSIS? paramFunctionDeclarationName QUESTION? COLON LPAREN paramListDeclaration? RPAREN ARROW paramFunctionBody
    ;

paramFunctionBody
    : classTypeObject
    ;

paramFunctionDeclarationName
    : Identifier
    | keywordList
    ;

returnDeclaration
    : classTypeObject (IS classTypeObject)?
    ;

classTypeObject
    : classTypeObject LBRACK RBRACK
    | classTypeObject (BITOR | BITAND) classTypeObject
    | NEW? LPAREN paramListDeclaration? RPAREN ARROW classTypeObject
    | LPAREN classTypeObject RPAREN
    | LBRACE interfaceBlockMember* RBRACE
    | LBRACK (classTypeObject (COMMA classTypeObject)*)? RBRACK
    | (KEYOF | TYPEOF) classTypeObject
    | (Identifier | keywordList) (DOT (Identifier | keywordList))* (LT classTypeObject (COMMA classTypeObject)* GT)?
    | MINUS? NumberLiteral
    | StringLiteral
    ;

// ---------------------------------------------------------------- lexer

REFERENCE_START : '///' [ \t]* '<reference' [ \t]+ 'types' [ \t]* '=' [ \t]* '"' ;
REFERENCE_END   : '"' [ \t]* '/>' ;

COMMENT         : '/*' .*? '*/' ;
DOC_LINE_COMMENT: '///' [ \t]* ~[<\r\n] ~[\r\n]* -> channel(HIDDEN) ;
LINE_COMMENT    : '//' (~[/\r\n] ~[\r\n]*)? -> channel(HIDDEN) ;
WS              : [ \t\r\n\u000C\uFEFF]+ -> channel(HIDDEN) ;

NEW       : 'new' ;
DELETE    : 'delete' ;
TYPE      : 'type' ;
ENUM      : 'enum' ;
INTERFACE : 'interface' ;
NAMESPACE : 'namespace' ;
DECLARE   : 'declare' ;
GLOBAL    : 'global' ;
EXPORT    : 'export' ;
EXTENDS   : 'extends' ;
READONLY  : 'readonly' ;
FUNCTION  : 'function' ;
DEFAULT   : 'default' ;
IMPORT    : 'import' ;
FROM      : 'from' ;
AS        : 'as' ;
CLASS     : 'class' ;
CONST     : 'const' ;
LET       : 'let' ;
VAR       : 'var' ;
IN        : 'in' ;
IS        : 'is' ;
KEYOF     : 'keyof' ;
TYPEOF    : 'typeof' ;

ELLIPSIS  : '...' ;
ARROW     : '=>' ;
LBRACE    : '{' ;
RBRACE    : '}' ;
LPAREN    : '(' ;
RPAREN    : ')' ;
LBRACK    : '[' ;
RBRACK    : ']' ;
SEMI      : ';' ;
COMMA     : ',' ;
COLON     : ':' ;
QUESTION  : '?' ;
DOT       : '.' ;
LT        : '<' ;
GT        : '>' ;
ASSIGN    : '=' ;
BITOR     : '|' ;
BITAND    : '&' ;
MINUS     : '-' ;

StringLiteral
    : '"' (~["\\\r\n] | '\\' .)* '"'
    | '\'' (~['\\\r\n] | '\\' .)* '\''
    ;

NumberLiteral
    : '0' [xX] [0-9a-fA-F]+
    | [0-9]+ ('.' [0-9]+)?
    ;

Identifier
    : [a-zA-Z_$\u0080-\uFFFF] [a-zA-Z0-9_$\u0080-\uFFFF]*
    ;

OTHER : . ;
