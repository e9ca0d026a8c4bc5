/*
 * Builds the list of runtime bindings, each pairing a runtime strategy with the component that
 * attaches to or launches its debugger. Defaults for the injectable dependencies are created here,
 * so callers only need to supply dataDir. The Go and Bazel bindings get a lambda that searches for
 * dlv anew on each call.
 */
package debugger

import java.nio.file.Path

internal object LaunchPlanner {
    fun buildRunners(
        dataDir: Path,
        debugpyInstaller: DebugpyInstaller? = null,
        processRunner: ProcessRunner = ProcessRunnerImpl(),
        toolLocator: ToolLocator = ToolLocator(),
        browserHost: BrowserHost = BrowserHost(profileDir = dataDir.resolve("browser-profile")),
    ): List<RuntimeBinding> {
        // Eight bindings in a fixed order; the default browserHost keeps its profile under
        // dataDir/browser-profile.
        return listOf(
            RuntimeBinding(
                JdwpRuntime(),
                SocketAttacher(),
            ),
            RuntimeBinding(
                NodeDebugLauncher(dataDir),
                NodeSessionLauncher(),
            ),
            RuntimeBinding(
                BrowserRuntime(),
                PageDebugger(browserHost),
            ),
            RuntimeBinding(
                PythonDebugger(dataDir, installer = debugpyInstaller),
                AdapterConnector.forPython(),
            ),
            RuntimeBinding(
                GoRunLauncher(dataDir, delvePathProvider = { findDlvPath(toolLocator) }),
                AdapterConnector.forGo(),
            ),
            RuntimeBinding(
                RustLaunchAdapter(),
                LldbDapLauncher(processRunner),
            ),
            RuntimeBinding(
                BazelRuntime(dataDir, resolveDlv = { findDlvPath(toolLocator) }),
                LldbBazelLauncher(),
            ),
            RuntimeBinding(
                NativeRuntime(),
                NativeSessionLauncher(),
            ),
        )
    }

    /**
     * Null when no regular, executable dlv exists in a PATH entry or a toolchain directory.
     */
    private fun findDlvPath(toolLocator: ToolLocator): Path? {
        return toolLocator.findExecutable("dlv")
    }
}
