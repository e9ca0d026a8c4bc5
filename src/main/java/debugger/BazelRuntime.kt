package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import java.nio.file.Path

/**
 * Bazel's debug runtime: a `bazel run` is given a `--run_under` wrapper. The wrapper runs a Go
 * program under Delve when [resolveDlv] found it (Delve's announcement is read by the Go
 * runtime); any other program is written to a `<file>.launch` description (see
 * [com.altatix.debugger.bazel.BazelLaunch.readLaunchFile]) and `<file>` is announced, for
 * [LldbBazelLauncher] to start under lldb-dap. The run lasts until the launcher deletes `<file>`.
 */
class BazelRuntime(
    /** Where the wrapper is written. */
    private val scriptDir: Path,
    /** Delve, looked up only for a Bazel run. */
    private val resolveDlv: () -> Path?,
) : DebugRuntime {
    override val runtime: String = "bazel"

    override fun createSwitchPlan(
        request: RunConfigurationRequest,
        bashEnv: Map<String, String>,
    ): SwitchPlan {
        val launch = request.launch
        // A launch that is not a `bazel run` gets NONE and runs unchanged.
        val args = LaunchCommands.launchArgs(launch) ?: return SwitchPlan.NONE
        val (build, rest) = LaunchCommands.splitRunArgs(args) ?: return SwitchPlan.NONE
        val wrapper = try {
            writeWrapper()
        } catch (e: Exception) {
            System.err.println("Debugger: could not write the Bazel wrapper: ${e::class.simpleName}: ${e.message}")
            return SwitchPlan(
                error = "The Bazel debugger's wrapper could not be written to the app's data folder, so this run is not debugged.",
            )
        }
        // The wrapper goes right after the `run` verb, before the target and its flags.
        val verbIndex = build.indexOf("run")
        val argv = build.take(verbIndex + 1) +
            "--run_under=${BashCommandParser.shellQuote(wrapper.toString())}" +
            build.drop(verbIndex + 1) + rest
        val rewritten =
            if (launch.mode == "shell") {
                launch.copy(command = BashCommandParser.quoteArgs(argv))
            } else {
                launch.copy(executable = argv.first(), args = argv.drop(1))
            }
        // Without Delve, Go programs are started under lldb-dap like any other.
        val dlv = resolveDlv()
        return SwitchPlan(
            env = if (dlv != null) mapOf(DLV_VARIABLE to dlv.toString()) else emptyMap(),
            launch = rewritten,
        )
    }

    override fun parseAnnouncement(line: String): Announcement? =
        announcementPattern.find(line)?.let { Announcement.Attach(it.groupValues[1]) }

    /**
     * The wrapper's folder is named by a hash of its bytes, like the Python bootstrap's, and is
     * owner-only where the file system allows it.
     */
    private fun writeWrapper(): Path {
        return writeHashedScript(scriptDir, "bazel", "run-under", WRAPPER.toByteArray(Charsets.UTF_8), executable = true)
    }

    companion object {
        /** The variable that hands Delve's path to the wrapper. */
        private const val DLV_VARIABLE = "WTFCODE_DLV"

        // The line the wrapper prints; the group is the file whose `.launch` sibling describes the program.
        private val announcementPattern = Regex("""^wtfcode debugger: bazel launch at (/.+)$""")

        /**
         * Bazel runs `<wrapper> <program> <args...>` in the target's runfiles folder, with
         * BUILD_WORKSPACE_DIRECTORY set. A Go program (it carries Go's build-info marker) goes
         * under Delve; any other is written as NUL-terminated cwd, workspace, program and
         * arguments, and the wrapper waits until the debugger deletes the announced file.
         */
        private val WRAPPER = """
            |#!/bin/sh
            |program=${'$'}1
            |shift
            |case ${'$'}program in
            |  /*) ;;
            |  *) program=${'$'}PWD/${'$'}program ;;
            |esac
            |if [ -n "${'$'}$DLV_VARIABLE" ] && LC_ALL=C grep -aq 'Go buildinf:' "${'$'}program"; then
            |  exec "${'$'}$DLV_VARIABLE" exec "${'$'}program" --headless --listen=127.0.0.1:0 --api-version=2 --accept-multiclient -- "${'$'}@"
            |fi
            |file=${'$'}(mktemp "${'$'}{TMPDIR:-/tmp}/wtfc-bazel-XXXXXX") || exit 1
            |trap 'rm -f "${'$'}file" "${'$'}file.launch" "${'$'}file.tmp"' EXIT
            |trap 'exit 143' INT TERM HUP
            |printf '%s\0' "${'$'}PWD" "${'$'}BUILD_WORKSPACE_DIRECTORY" "${'$'}program" "${'$'}@" > "${'$'}file.tmp" || exit 1
            |mv "${'$'}file.tmp" "${'$'}file.launch" || exit 1
            |echo "wtfcode debugger: bazel launch at ${'$'}file"
            |while [ -e "${'$'}file" ]; do sleep 1; done
            |""".trimMargin()
    }
}
