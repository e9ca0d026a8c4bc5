package debugger

import com.altatix.debugger.bazel.BazelLaunch
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Debugs a program `bazel run` reached through [BazelRuntime]'s wrapper: reads the launch the
 * wrapper wrote beside the announced file, starts lldb-dap on a local port as [LldbDapLauncher]
 * does, and launches the program in it. Deleting the announced file when the session ends lets
 * the wrapper, and with it the run, end.
 */
class LldbBazelLauncher(
    private val runner: ProcessRunner = ProcessRunnerImpl(),
    private val pathProvider: () -> Path? = { AdapterLocator().findAdapterBinary() },
) : CommandHandler {

    override suspend fun handle(address: String, context: DebugContext): DebugSession {
        val file = Path.of(address)
        try {
            val launch = runInterruptible(Dispatchers.IO) { BazelLaunch.readLaunchFile(file) } ?: throw LaunchException(
                HttpURLConnection.HTTP_NOT_FOUND,
                "The program bazel ran could not be read from its launch file ($address).",
            )
            val adapterBinary = pathProvider() ?: throw LaunchException(
                424, // Failed Dependency
                "Programs run by Bazel are debugged with lldb-dap, which comes with Xcode's command line tools or LLVM." +
                    " Install it, then run it again.",
            )
            return LldbDapLauncher(runner, pathProvider).startSession(adapterBinary, LldbDapConfig(launch), context) {
                Files.deleteIfExists(file)
            }
        } catch (e: Exception) {
            // Nothing will launch the program, so the wrapper is let go.
            runCatching { Files.deleteIfExists(file) }
            throw e
        }
    }
}
