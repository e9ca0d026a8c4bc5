package debugger

import com.altatix.client.request.RunLaunch
import java.nio.file.Files
import java.nio.file.Path

/**
 * Reads Bazel `run` commands out of launch descriptions, and maps Bazel output paths back to
 * files in a workspace.
 */
object LaunchCommands {

    private val bazelNames = setOf("bazel", "bazelisk")

    /** Files that mark a workspace root. */
    private val workspaceMarkers = listOf("MODULE.bazel", "REPO.bazel", "WORKSPACE.bazel", "WORKSPACE")

    /**
     * The argv a [launch] starts. Null when the mode is neither `exec` nor `shell`, or when the
     * executable or command that mode needs is missing.
     */
    fun launchArgs(launch: RunLaunch): List<String>? = when (launch.mode) {
        "exec" -> launch.executable?.let { listOf(it) + launch.args }
        "shell" -> launch.command?.let(BashCommandParser::parseArgs)
        else -> null
    }

    /**
     * The parts of the build run [args] describes: everything before the bare `--`, and what
     * follows it. Null when the command is not a `bazel` or `bazelisk` `run`.
     */
    fun splitRunArgs(args: List<String>): Pair<List<String>, List<String>>? {
        // Only the last path segment counts, so `/usr/local/bin/bazelisk` is recognised as
        // `bazelisk`.
        val name = args.firstOrNull()?.substringAfterLast('/') ?: return null
        if (name !in bazelNames) return null

        // The first argument after the command that is not a flag is the verb; its flags
        // precede it and belong to the build command.
        val verbIndex = args.drop(1).indexOfFirst { !it.startsWith("-") } + 1
        // `indexOfFirst` gives -1 when every argument is a flag, so the +1 makes 0 mean "no verb".
        // For `bazel --batch run //a`, the verb index is 2.
        if (verbIndex == 0 || args[verbIndex] != "run") return null

        val dashDash = args.indexOf("--")
        // A `--` is only a separator after the verb. Without one, the second list is empty. `bazel
        // run //a -- x` splits into `[bazel, run, //a]` and `[--, x]`.
        val split = if (dashDash > verbIndex) dashDash else args.size
        return args.take(split) to args.drop(split)
    }

    /** Whether [launch] is a build run [splitRunArgs] makes sense of. */
    fun isRunnable(launch: RunLaunch): Boolean = launchArgs(launch)?.let(::splitRunArgs) != null

    /** The workspace [start] sits in: the nearest directory a workspace file marks. */
    fun findWorkspaceRoot(start: Path): Path? {
        // `generateSequence` ends at the root, where `parent` is null.
        return generateSequence(start.toAbsolutePath().normalize()) { it.parent }
            .firstOrNull { dir -> workspaceMarkers.any { Files.isRegularFile(dir.resolve(it)) } }
    }

    /**
     * The file under [base] that the output [path] corresponds to: the part of [path] after
     * `<name>.runfiles/_main`, or else after `bazel-out/<config>/bin`. Null when neither form
     * matches, nothing follows it, or no such regular file exists under [base].
     */
    fun findRunfile(path: Path, base: Path): Path? {
        // Normalizing first keeps `..` segments from shifting the indices found below.
        val parts = path.normalize().map { it.toString() }

        val bazelOutIndex = parts.indexOf("bazel-out")

        // The innermost runfiles tree wins.
        val runfilesIndex = parts.indexOfLast { it.endsWith(".runfiles") }
        val relative = when {
            // A runfiles match is tried before `bazel-out`, so a runfiles tree inside `bazel-out`
            // maps by its runfiles path.
            runfilesIndex >= 0 && parts.getOrNull(runfilesIndex + 1) == "_main" ->
                parts.drop(runfilesIndex + 2)

            // `bin` sits two segments after `bazel-out`, so
            // `bazel-out/k8-fastbuild/bin/pkg/main.js` gives `pkg/main.js`.
            bazelOutIndex >= 0 && parts.getOrNull(bazelOutIndex + 2) == "bin" -> parts.drop(bazelOutIndex + 3)
            else -> return null
        }
        if (relative.isEmpty()) return null

        return base.resolve(relative.joinToString("/")).takeIf { Files.isRegularFile(it) }
    }
}
