package debugger

import java.nio.file.Files
import java.nio.file.Path

/** Searches PATH and default toolchain directories for a tool by name. */
class ToolLocator(
    private val environment: Map<String, String> = System.getenv(),
    private val homeDir: Path = Path.of(System.getProperty("user.home")),
) {
    /**
     * Search PATH and common toolchain directories for [executableName].
     * Returns the path to the executable, or null if not found.
     */
    fun findExecutable(executableName: String): Path? {
        // Blank PATH segments are dropped rather than read as the current directory. A missing
        // PATH gives no entries.
        val pathEntries =
            environment["PATH"]
                ?.split(':')
                ?.filter { it.isNotBlank() }
                ?.map { Path.of(it) }
                .orEmpty()

        // PATH entries come first, so a tool on PATH wins over the default toolchain directories.
        val candidates =
            pathEntries + ToolchainDirs.collect(homeDir = homeDir, environment = environment)

        return candidates
            .asSequence()
            .map { resolveCandidate(executableName, it) }
            .firstOrNull { Files.isRegularFile(it) && Files.isExecutable(it) }
    }

    private fun resolveCandidate(
        executableName: String,
        dir: Path,
    ): Path = dir.resolve(executableName)
}
