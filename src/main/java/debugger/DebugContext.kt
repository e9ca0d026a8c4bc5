package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.DebugLimits
import java.nio.file.Path

/**
 * Services a framework can call.
 *
 * - [request] is the RunConfigurationRequest behind this context, or null.
 * - [resolvePath] resolves a path against the project dir.
 */
class DebugContext(
    val runId: String,
    val workspace: SourceFileIndex,
    val symbols: SymbolResolver,
    val listener: RecordingListener,
    val limits: DebugLimits,
    val timeSource: () -> Long,
    private val projectDir: Path,
    val workingDir: Path,
    val request: RunConfigurationRequest?,
    val logSink: (String, String) -> Unit,
    val onProgramExit: suspend (exitCode: Int) -> Unit,
) {
    /** Inverse of [resolvePath]: map an absolute path back to a root-relative string joined with '/'. */
    fun relativeToRoot(absolutePath: String): String? {
        // A malformed string makes Path.of throw; that is reported as no mapping.
        val p = runCatching { Path.of(absolutePath) }.getOrNull() ?: return null
        if (!p.isAbsolute) return null
        val normalizedInput = p.normalize()
        // toRealPath fails for a path that does not exist; only the normalized view is then
        // checked.
        val real = runCatching { p.toRealPath() }.getOrNull()
        // Check all views (absolute, real-path) against all roots (logical, real-path).
        val views = listOfNotNull(normalizedInput, real)
        for (root in workspaceRoots) {
            // A path equal to a root is skipped, so a root never maps to an empty string.
            val match = views.firstOrNull { it.startsWith(root) && it != root } ?: continue
            return root.relativize(match).joinToString("/")
        }
        // Fallback: map a view through the launch layout, then re-check it against an allowed root.
        val launch = launchPath ?: return null
        val mapped = views.firstNotNullOfOrNull { view ->
            LaunchCommands.findRunfile(view, launch)
        } ?: return null
        // The mapped path must still fall under an allowed root, otherwise null.
        val root = workspaceRoots.firstOrNull { mapped.startsWith(it) } ?: return null
        return root.relativize(mapped).joinToString("/")
    }

    /** Allowed roots: the project dir seen as its logical and its real path. */
    private val workspaceRoots: List<Path> by lazy {
        val logical = projectDir.toAbsolutePath().normalize()
        // Resolve symlinks once.
        val real = runCatching { projectDir.toRealPath() }.getOrNull()
        listOfNotNull(logical, real?.takeIf { it != logical })
    }

    fun resolvePath(raw: String): Path =
        projectDir.toAbsolutePath().normalize().resolve(raw).normalize()

    private val launchPath: Path? by lazy { computeLaunchPath() }

    private fun computeLaunchPath(): Path? {
        val launch = request?.launch ?: return null
        if (!LaunchCommands.isRunnable(launch)) return null
        return LaunchCommands.findWorkspaceRoot(workingDir)
    }
}
