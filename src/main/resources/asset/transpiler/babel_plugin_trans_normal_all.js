// plugin 'trans_normal_all' (TransNormalAllPlugin, NORMAL mode only): nothing in the SDK says what it transforms,
// so it is registered in its plainest form, a plugin that leaves the code as it is.
Babel.registerPlugin('trans_normal_all', function (babel) {
    return {
        visitor: {}
    };
});
