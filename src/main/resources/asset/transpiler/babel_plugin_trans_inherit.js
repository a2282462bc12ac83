// plugin 'trans_inherit': a class whose base class is an imported Java type becomes a Java adapter ($.extend, GraalJS's Java.extend).
// The class body becomes the adapter's overrides; `super.m()` calls the Java method, the constructor body runs on the overrides.
// Uses the transform's global `Context` (kd.sdk.kingscript.transpiler.plugin.BabelPluginContext).
Babel.registerPlugin('trans_inherit', function (babel) {
    var t = babel.types;

    var buildAdapter = babel.template.expression(
        '(function () {\n' +
        '    var __adapter = $.extend(%%base%%);\n' +
        '    var __extend = $.packages.kd.sdk.kingscript.engine.inherit.ScriptExtendJava;\n' +
        '    var %%name%% = function () {\n' +
        '        var overrides = Object.setPrototypeOf(%%overrides%%, null);\n' +
        '        var init = %%init%%;\n' +
        '        overrides.constructor = function () { init.apply(overrides, arguments); };\n' +
        '        var instance = new __adapter(...%%superArgs%%.apply(null, arguments), overrides);\n' +
        '        __extend.callScriptConstructor(overrides, instance, ...arguments);\n' +
        '        return instance;\n' +
        '    };\n' +
        '    Object.assign(%%name%%, %%statics%%);\n' +
        '    return %%name%%;\n' +
        '})()');

    function typeName(node) {
        if (t.isIdentifier(node)) {
            return node.name;
        }
        if (t.isMemberExpression(node) && !node.computed && t.isIdentifier(node.property)) {
            var object = typeName(node.object);
            return object && object + '.' + node.property.name;
        }
        return null;
    }

    // reports every value import, as a statement that is valid JavaScript
    function addImports(program) {
        program.node.body.forEach(function (node) {
            if (!t.isImportDeclaration(node) || node.importKind === 'type') {
                return;
            }
            var specifiers = node.specifiers.filter(function (s) {
                return s.importKind !== 'type';
            });
            var parts = [], named = [];
            specifiers.forEach(function (s) {
                if (t.isImportDefaultSpecifier(s)) {
                    parts.push(s.local.name);
                } else if (t.isImportNamespaceSpecifier(s)) {
                    parts.push('* as ' + s.local.name);
                } else {
                    named.push((s.imported.name || JSON.stringify(s.imported.value)) + ' as ' + s.local.name);
                }
            });
            if (named.length > 0) {
                parts.push('{' + named.join(', ') + '}');
            }
            if (parts.length === 0) {
                return;
            }
            var statement = 'import ' + parts.join(', ') + ' from ' + JSON.stringify(node.source.value) + ';';
            var javaPackage = node.source.value.indexOf('$/') === 0 && node.source.value.substring(2).replace(/\//g, '.');
            specifiers.forEach(function (s) {
                var imported = t.isImportDefaultSpecifier(s) ? 'default'
                    : t.isImportNamespaceSpecifier(s) ? null : (s.imported.name || s.imported.value);
                if (javaPackage) {
                    // what trans_import makes of it
                    statement = 'const ' + s.local.name + ' = ' + (imported === null ? '$.packages.' + javaPackage
                        : '$.type(' + JSON.stringify(javaPackage + '.' + imported) + ')') + ';';
                }
                Context.addImportSpecifier(statement, imported, s.local.name);
            });
        });
    }

    function thisMember(name) {
        return t.memberExpression(t.thisExpression(), t.identifier(name));
    }

    // super.m() -> this.super.m(), super(...) statements dropped: their arguments go to the Java constructor
    var superVisitor = {
        Function: function (path) {
            if (!path.isArrowFunctionExpression()) {
                path.skip();
            }
        },
        Class: function (path) {
            path.skip();
        },
        Super: function (path) {
            if (path.parentPath.isMemberExpression()) {
                path.replaceWith(thisMember('super'));
            } else if (path.parentPath.isCallExpression() && path.parentPath.parentPath.isExpressionStatement()) {
                this.superArgs = path.parentPath.node.arguments;
                path.parentPath.parentPath.remove();
            }
        }
    };

    function toAdapter(path, name) {
        var overrides = [], statics = [], fields = [], params = [], body = [], state = {superArgs: []};
        path.get('body.body').forEach(function (member) {
            member.traverse(superVisitor, state);
        });
        path.node.body.body.forEach(function (m) {
            if (t.isClassMethod(m) && m.kind === 'constructor') {
                m.params.forEach(function (p) {
                    if (t.isTSParameterProperty(p)) {
                        var id = t.isAssignmentPattern(p.parameter) ? p.parameter.left : p.parameter;
                        fields.push(t.expressionStatement(t.assignmentExpression('=', thisMember(id.name), t.identifier(id.name))));
                        params.push(p.parameter);
                    } else {
                        params.push(p);
                    }
                });
                body = m.body.body;
            } else if (t.isClassMethod(m)) {
                if (m.static) {
                    statics.push(t.objectProperty(m.key, t.functionExpression(null, m.params, m.body, m.generator, m.async), m.computed));
                } else {
                    overrides.push(t.objectMethod(m.kind, m.key, m.params, m.body, m.computed, m.generator, m.async));
                }
            } else if (t.isClassProperty(m) && m.value) {
                if (m.static) {
                    statics.push(t.objectProperty(m.key, m.value, m.computed));
                } else {
                    fields.push(t.expressionStatement(t.assignmentExpression('=',
                        t.memberExpression(t.thisExpression(), m.key, m.computed || !t.isIdentifier(m.key)), m.value)));
                }
            }
        });
        return buildAdapter({
            base: path.node.superClass,
            name: t.identifier(name),
            overrides: t.objectExpression(overrides),
            init: t.functionExpression(null, params, t.blockStatement(fields.concat(body))),
            superArgs: t.functionExpression(null, params.map(function (p) {
                return t.cloneNode(p);
            }), t.blockStatement([t.returnStatement(t.arrayExpression(state.superArgs))])),
            statics: t.objectExpression(statics)
        });
    }

    return {
        visitor: {
            Program: function (path) {
                addImports(path);
            },
            Class: function (path) {
                var base = typeName(path.node.superClass);
                if (!base || !Context.isJavaType(base)) {
                    return;
                }
                var id = path.node.id;
                var adapter = toAdapter(path, id ? id.name : '_class');
                if (path.isClassDeclaration() && !path.parentPath.isExportDefaultDeclaration()) {
                    path.replaceWith(t.variableDeclaration('let', [t.variableDeclarator(id, adapter)]));
                } else {
                    path.replaceWith(adapter);
                }
            }
        }
    };
});
