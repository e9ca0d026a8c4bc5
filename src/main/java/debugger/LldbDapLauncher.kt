package debugger

import com.altatix.process.ProcessSpec
import java.net.HttpURLConnection
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Debugs a Rust program that cargo has already started.
 *
 * This handler doesn't launch the program. It finds the process cargo just
 * started, starts lldb-dap listening on a local port, and returns a session
 * that targets that process by its PID.
 */
class LldbDapLauncher(
	private val runner: ProcessRunner = ProcessRunnerImpl(),
	private val pathProvider: () -> Path? = { AdapterLocator().findAdapterBinary() },
) : CommandHandler {

	override suspend fun handle(program: String, context: DebugContext): DebugSession {
        val startedAt = Instant.now()

        // Work out exactly what cargo built.
        val executable = findExecutable(program, context) ?: throw LaunchException(
            statusCode = HttpURLConnection.HTTP_NOT_FOUND,
            message = "The program cargo ran ($program) could not be found on disk.",
        )

        // Then the running process. Cargo starts it moments after the build, so
        // wait for its OS process to appear before we start debugging.
        val processId = waitForProcessPid(
            processPath = executable,
            workingDir = context.workingDir,
            startTime = startedAt,
        ) ?: throw LaunchException(
            statusCode = HttpURLConnection.HTTP_NOT_FOUND,
            message = "The program cargo ran ended before it could be attached.",
        )

        // Status 424 marks a missing lldb-dap, distinct from a missing program (404).
        val adapterBinary = pathProvider() ?: throw LaunchException(
            statusCode = 424, // Failed Dependency
            message = "Rust is debugged with lldb-dap, which comes with Xcode's command line tools." +
                " Install them (xcode-select --install), then run it again.",
        )

        return startSession(adapterBinary, RustDebugAdapter(processId), context)
    }

	/**
	 * Starts lldb-dap on a local port and returns a session over it with [adapter]; [onClose]
	 * runs when the session ends.
	 */
	internal suspend fun startSession(
		adapterBinary: Path,
		adapter: DebugAdapter,
		context: DebugContext,
		onClose: () -> Unit = {},
	): DebugSession {
        // Run the coroutine in supervisor scope. Keep process and dap streams alive.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        // The scope passes to ProcessCloser only when a session is built. Any failure before that
        // cancels it, and ends lldb-dap, below.
        var started: RunningProcess? = null
        try {
            val process = runner.start(
                ProcessSpec(
                    command = listOf(adapterBinary.toString(), "--connection", "listen://127.0.0.1:0"),
                    redirectErrorStream = true,
                ),
                scope,
            ).also { started = it }

            // lldb-dap prints its TCP port, which is the only way to find it since we
            // asked for port 0.
            val port = awaitPort(process, scope) ?: throw LaunchException(
                statusCode = HttpURLConnection.HTTP_BAD_GATEWAY,
                message = "lldb-dap started but never said where it listens.",
            )

			// connectTcp is a blocking call, so it must not run on the same thread as this coroutine.
			return runInterruptible(Dispatchers.IO) {
				DapSession(
					client = DapConnection.connectTcp(port, "lldb-dap"),
					adapter = adapter,
					context = context,
					closeable = ProcessCloser(process, scope).let { closer -> AutoCloseable { closer.close(); onClose() } },
				)
			}
        } catch (e: Exception) {
            // No session took over the scope or lldb-dap, so end both here.
            started?.terminate()
            scope.cancel()
            throw e
        }
    }

	/**
	 * Find the executable cargo ran, relative to the output directory.
	 */
	private fun findExecutable(program: String, context: DebugContext): Path? {
		// Build absolute paths before checking whether they point at a real binary.
		// The part before the first space is tried too, in case the program came
		// with arguments.
		val candidates = listOf(program, program.substringBefore(' '))
			.distinct()
			.map { name -> context.workingDir.resolve(name).normalize() }

		val executable = candidates.firstNotNullOfOrNull { candidate ->
			candidate.takeIf { Files.isRegularFile(it) && Files.isExecutable(it) }
		}
		// The path may go through a symlink (such as /tmp or /var on macOS), so use
		// the real path, or the path as it is if that can't be resolved.
		return executable?.let {
			try {
				it.toRealPath()
			} catch (_: Exception) {
				it
			} catch (_: Error) {
				it
			}
		}
	}

	/**
	 * Find the running process which matches the binary cargo produced.
	 */
	private suspend fun waitForProcessPid(processPath: Path, workingDir: Path, startTime: Instant): Long? {
		// Processes that started more than 5 seconds before this request are skipped. If the
		// request began at 12:00:10, anything started before 12:00:05 is ignored, which still
		// allows for cargo having started the program just before.
		val earliestStart = startTime.minusSeconds(5)
		// There are 50 scans with 100 ms between them, so the wait is about 5 seconds plus scan
		// time before giving up with null.
		repeat(50) {
			val pid = runInterruptible(Dispatchers.IO) {
				// If several processes match, the newest wins. A missing start time counts as
				// EPOCH, so it loses to any known time.
				ProcessHandle.allProcesses()
					.filter { process ->
						val info = process.info()
						val command = info.command().orElse(null) ?: return@filter false
						val startedAt = info.startInstant().orElse(null)
						// A process with no known start time is kept rather than skipped.
						if (startedAt != null && startedAt.isBefore(earliestStart)) return@filter false
						// A relative command is resolved against the project path. An absolute
						// command replaces that path.
						samePath(workingDir.resolve(command).normalize(), processPath)
					}
					.toList()
					.maxByOrNull { it.info().startInstant().orElse(Instant.EPOCH) }
					?.pid()
			}
			if (pid != null) return pid
			delay(100)
		}
		return null
	}

	/** The running command may reach the binary through a symlink, so its real path is compared too. */
	private fun samePath(a: Path, b: Path): Boolean =
		a == b ||
			try {
				// Only a is resolved, because b is already the real path from findExecutable, or
				// the path as it was if that failed.
				a.toRealPath() == b
			} catch (_: Exception) {
				false
			} catch (_: Error) {
				false
			}

	/**
	 * Wait for lldb-dap output that includes the port it listens on.
	 *
	 * Gives up after [timeout], or when the output ends without the port.
	 */
	private suspend fun awaitPort(process: RunningProcess, scope: CoroutineScope): Int? {
		val announcement = CompletableDeferred<Int?>()
		scope.launch {
			// After the port is found, later lines are still read but ignored.
			process.lines().collect { line ->
				if (announcement.isCompleted) return@collect
				// We asked for port 0, so lldb-dap must tell us where it is.
				portRegex.find(line.text)?.groupValues?.get(1)?.toIntOrNull()
					?.let { announcement.complete(it) }
			}
			// This has no effect if a port was already completed.
			announcement.complete(null) // stream ended without an announcement
		}
		// On timeout this returns null, and the reader keeps running until the scope is cancelled.
		return withTimeoutOrNull(timeout) { announcement.await() }
	}

	// A session owns this closer and uses it to end both lldb-dap and its scope.
	private class ProcessCloser(private val process: RunningProcess, private val scope: CoroutineScope) : AutoCloseable {
		override fun close() {
			process.terminate()
			scope.cancel()
		}
	}

    private companion object {
        /** How long we'll wait for lldb-dap to say it's ready. */
        val timeout = 10.seconds

        // The line lldb-dap prints once it listens; the group is the port.
        val portRegex = Regex("""^Listening for: connection://\[?127\.0\.0\.1]?:(\d+)""")
	}
}
