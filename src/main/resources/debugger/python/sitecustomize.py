# Debugger bootstrap. The debugger puts this folder first on PYTHONPATH and sets
# WTFCODE_DEBUGPY=1; Python imports this module at startup, before the program runs.
import os
import sys


def _wtfcode_start_debugpy():
    # Removed first, so the debugpy adapter and other child Pythons do not start another listener.
    if os.environ.pop("WTFCODE_DEBUGPY", None) != "1":
        return
    try:
        import debugpy
    except ImportError:
        print(
            "wtfcode debugger: debugpy is not installed for " + sys.executable,
            file=sys.stderr,
            flush=True,
        )
        return
    # Port 0 lets the system pick a free port; the announced line tells the debugger which one.
    _host, port = debugpy.listen(("127.0.0.1", 0))
    print("wtfcode debugger: debugpy listening at 127.0.0.1:%d" % port, file=sys.stderr, flush=True)
    # The program starts only once the debugger is attached, so its first lines can be stopped at.
    debugpy.wait_for_client()


_wtfcode_start_debugpy()
del _wtfcode_start_debugpy
