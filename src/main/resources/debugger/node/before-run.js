'use strict';
// Preloaded (--require) into a Node program run under the debugger. The main module is stopped
// once in __wtfcodeBeforeRun, after it is compiled and before its first line runs, so the debugger
// sets its breakpoints in it first. The debugger resumes that stop at once (NodeTarget).
(() => {
  const Module = require('module');
  const path = require('path');
  let main = null;
  try {
    main = process.argv[1] ? Module._resolveFilename(path.resolve(process.argv[1]), null, true) : null;
  } catch (_) {
    main = null;
  }
  if (!main) return;
  Object.defineProperty(globalThis, '__wtfcodeBeforeRun', {
    value: function __wtfcodeBeforeRun() {
      delete globalThis.__wtfcodeBeforeRun;
      debugger; // eslint-disable-line no-debugger
    },
    configurable: true,
  });
  const compile = Module.prototype._compile;
  Module.prototype._compile = function (content, filename) {
    if (filename === main) {
      Module.prototype._compile = compile;
      // The call goes after a #! line and a 'use strict' directive, on the same line as the code
      // that follows, so no line moves.
      const at = /^(#![^\n]*\n?)?(\s*(['"])use strict\3;?)?/.exec(content)[0].length;
      content = content.slice(0, at) + '__wtfcodeBeforeRun();' + content.slice(at);
    }
    return compile.call(this, content, filename);
  };
})();
