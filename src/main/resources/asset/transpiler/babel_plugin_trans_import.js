// plugin 'trans_import': imports of Java packages
//   import { A, B as C } from '$/java/util'  ->  const A = $.type('java.util.A'); const C = $.type('java.util.B');
//   import * as u from '$/java/util'         ->  const u = $.packages.java.util;
// other imports stay as they are
Babel.registerPlugin('trans_import', function (babel) {
    var t = babel.types;
    var JAVA_MODULE_PREFIX = '$/';

    function member(object, names) {
        return names.reduce(function (o, name) {
            return t.memberExpression(o, t.identifier(name));
        }, object);
    }

    return {
        visitor: {
            ImportDeclaration: function (path) {
                var from = path.node.source.value;
                if (from.indexOf(JAVA_MODULE_PREFIX) !== 0 || path.node.importKind === 'type') {
                    return;
                }
                var packageName = from.substring(JAVA_MODULE_PREFIX.length).replace(/\//g, '.');
                var declarations = [];
                path.node.specifiers.forEach(function (s) {
                    var init;
                    if (t.isImportNamespaceSpecifier(s)) {
                        init = member(t.identifier('$'), ['packages'].concat(packageName.split('.')));
                    } else if (t.isImportSpecifier(s) && s.importKind !== 'type') {
                        var name = s.imported.name || s.imported.value;
                        init = t.callExpression(member(t.identifier('$'), ['type']), [t.stringLiteral(packageName + '.' + name)]);
                    } else {
                        return;
                    }
                    declarations.push(t.variableDeclaration('const', [t.variableDeclarator(t.identifier(s.local.name), init)]));
                });
                path.replaceWithMultiple(declarations);
            }
        }
    };
});
