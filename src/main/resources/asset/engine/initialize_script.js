// KingScript engine initialization: runs once per engine, before any script
(function (global) {
    function define(target, name, value) {
        Object.defineProperty(target, name, {value: value, writable: true, configurable: true, enumerable: false});
    }

    var MixtureFactory = $.type('kd.sdk.kingscript.mixture.MixtureFactory');
    define($, 'createMixObject', function (className) {
        return MixtureFactory.createHostMixture(className);
    });

    // KingScript's Date is ScriptDate; as in JavaScript, year and month may come without the rest (day 1, time 0)
    var ScriptDate = $.type('kd.sdk.kingscript.types.builtins.ScriptDate');
    function dateFields(args) {
        return [args[0], args[1], 1, 0, 0, 0, 0].map(function (value, i) {
            return i < args.length ? args[i] : value;
        });
    }
    var KDate = function Date() {
        return arguments.length < 2 ? new ScriptDate(...arguments) : new ScriptDate(...dateFields(arguments));
    };
    define(KDate, 'UTC', function UTC() {
        return ScriptDate.UTC(...dateFields(arguments));
    });
    define(KDate, 'now', function now() {
        return ScriptDate.now();
    });
    define(KDate, 'parse', function parse(s) {
        return ScriptDate.parse(s);
    });
    Object.defineProperty(KDate, Symbol.hasInstance, {value: function (value) {
        return value instanceof ScriptDate;
    }});
    define(global, 'Date', KDate);
    define(global, 'Long', $.type('java.lang.Long'));
    define(global, 'BigDecimal', $.type('java.math.BigDecimal'));
    // calls the Java super methods of an object extending a Java class
    define(global, 'Super', function (obj) {
        return $.super(obj);
    });
})(this)
