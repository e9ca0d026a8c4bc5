package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import java.io.DataInputStream
import java.nio.file.Files
import java.nio.file.Path

/**
 * The native debug runtime. A native executable that is launched in `exec` mode from
 * inside the project root is run under lldb-dap instead.
 */
internal class NativeRuntime internal constructor(
    private val lldbPathProvider: () -> Path? = { AdapterLocator().findAdapterBinary() },
) : DebugRuntime {
    override val runtime: String = "native"

    override fun createSwitchPlan(
        request: RunConfigurationRequest,
        environment: Map<String, String>,
    ): SwitchPlan = SwitchPlan.NONE

    override fun createSwitchPlan(
        request: RunConfigurationRequest,
        environment: Map<String, String>,
        projectRoot: Path,
        workingDirectory: Path,
    ): SwitchPlan {
        val launch = request.launch
        val relativeExecutable = launch.executable ?: return SwitchPlan.NONE
        // Only a path containing '/' in exec mode qualifies; a bare command name keeps its normal
        // launch.
        if ('/' !in relativeExecutable || launch.mode != "exec") {
            return SwitchPlan.NONE
        }
        // toRealPath follows symlinks and fails on a missing file, which also keeps the normal
        // launch.
        val executable =
            runCatching { workingDirectory.resolve(relativeExecutable).toRealPath() }
                .getOrNull() ?: return SwitchPlan.NONE
        val projectRealPath =
            runCatching { projectRoot.toRealPath() }.getOrNull()
                ?: return SwitchPlan.NONE
        // Both sides are real paths, so a symlink inside the root that points outside is rejected.
        // Path.startsWith compares whole name elements, so "/res2" is not under "/res".
        if (!executable.startsWith(projectRealPath) || !isNativeExecutable(executable)) {
            return SwitchPlan.NONE
        }
        val lldbPath = lldbPathProvider()
        // The adapter is told to accept connections on this file's path.
        val socket = TempDebugDir.create()
        return SwitchPlan(
            launch =
                RunLaunch(
                    executable = lldbPath?.toString() ?: ADAPTER_COMMAND,
                    args = listOf("--connection", "accept://${socket.path}"),
                ),
            error =
                "Install lldb-dap with Xcode's command line tools or LLVM to debug a native executable."
                    .takeIf { lldbPath == null },
            socket = socket,
        )
    }

    /**
     * The adapter announces its socket as `Listening for: unix-connect://<path>`;
     * the session attaches to that path.
     */
    override fun parseAnnouncement(output: String): Announcement? {
        // Handles both LF and CRLF line endings.
        val line = output.trimEnd('\r', '\n')
        if (!line.startsWith(LISTENING_FOR)) {
            return null
        }
        val socketPath = line.removePrefix(LISTENING_FOR).trim()
        if (socketPath.isBlank()) {
            return null
        }
        return Announcement.Attach(socketPath)
    }

    /**
     * A native executable is an executable regular file that starts with a known
     * magic number.
     */
    private fun isNativeExecutable(path: Path): Boolean =
        Files.isRegularFile(path) &&
            Files.isExecutable(path) &&
            runCatching {
                // readInt reads the first four bytes big-endian. A file shorter than four bytes
                // throws, which counts as not native.
                DataInputStream(Files.newInputStream(path)).use { stream ->
                    stream.readInt() in NATIVE_EXECUTABLE_MAGIC_NUMBERS
                }
            }.getOrDefault(false)

    companion object {
        /** Used when no adapter binary was found. */
        private const val ADAPTER_COMMAND = "lldb-dap"

        private const val LISTENING_FOR: String = "Listening for: unix-connect://"

        /**
         * Magic numbers of the native executables recognized by file header.
         */
        private val NATIVE_EXECUTABLE_MAGIC_NUMBERS =
            setOf(
                0x7F454C46, // ELF
                -0x1120532, // Mach-O, 32-bit (0xFEEDFACE)
                -0x1120531, // Mach-O, 64-bit (0xFEEDFACF)
                -0x31051202, // Mach-O, 32-bit, byte-swapped (0xCEFAEDFE)
                -0x30051202, // Mach-O, 64-bit, byte-swapped (0xCFFAEDFE)
                -0x35014542, // universal binary (0xCAFEBABE)
                -0x41450136, // universal binary, byte-swapped (0xBEBAFECA)
                -0x35014541, // 64-bit universal binary (0xCAFEBABF)
                -0x40450136, // 64-bit universal binary, byte-swapped (0xBFBAFECA)
            )
    }
}
