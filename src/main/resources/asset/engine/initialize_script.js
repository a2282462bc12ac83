// KingScript engine initialization: runs once per engine, before any script
(function (global) {
    function define(target, name, value) {
        Object.defineProperty(target, name, {value: value, writable: true, configurable: true, enumerable: false});
    }

    var MixtureFactory = $.type('kd.sdk.kingscript.mixture.MixtureFactory');
    define($, 'createMixObject', function (className) {
        return MixtureFactory.createHostMixture(className);
    });

    // KingScript's Date is ScriptDate
    define(global, 'Date', $.type('kd.sdk.kingscript.types.builtins.ScriptDate'));
    define(global, 'Long', $.type('java.lang.Long'));
    define(global, 'BigDecimal', $.type('java.math.BigDecimal'));
    // calls the Java super methods of an object extending a Java class
    define(global, 'Super', function (obj) {
        return $.super(obj);
    });
})(this)
