'use strict';
// Preloaded (--require) into a Node program run under the debugger. The main module and the
// program's own CommonJS modules (under the working folder, not in node_modules) are each stopped
// once in __wtfcodeBeforeRun, after they are compiled and before their first line runs, so the
// debugger sets its breakpoints in them first (V8's instrumentation breakpoints do not reach
// CommonJS modules). The debugger resumes that stop at once (NodeTarget).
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
      debugger; // eslint-disable-line no-debugger
    },
    configurable: true,
  });
  const compile = Module.prototype._compile;
  Module.prototype._compile = function (content, filename) {
    const own = filename === main ||
      (String(filename).startsWith(process.cwd() + path.sep) && !/[\\/]node_modules[\\/]/.test(filename));
    if (own) {
      // The call goes after a #! line and a 'use strict' directive, on the same line as the code
      // that follows, so no line moves.
      const at = /^(#![^\n]*\n?)?(\s*(['"])use strict\3;?)?/.exec(content)[0].length;
      content = content.slice(0, at) + '__wtfcodeBeforeRun();' + content.slice(at);
    }
    return compile.call(this, content, filename);
  };
})();
