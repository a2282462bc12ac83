// preset 'ts': Babel's TypeScript preset for every source (Babel.transform is called without a file name)
Babel.registerPreset('ts', {
    presets: [[Babel.availablePresets['typescript'], {allExtensions: true}]]
});
