// plugin 'trans_inherit': scripts extending Java classes
Babel.registerPlugin('trans_inherit', function (babel) {
    return {
        visitor: {}
    };
});
