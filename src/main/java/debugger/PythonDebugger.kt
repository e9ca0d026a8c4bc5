package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan

import java.io.File
import java.nio.file.Path

/**
 * Python's debug runtime: puts the bundled sitecustomize.py bootstrap on PYTHONPATH
 * and reads debugpy's announcements from the program's output.
 */
class PythonDebugger(
    /** Where the bootstrap is written. */
    private val bootstrapDir: Path,
    /** debugpy installed by the app, added to PYTHONPATH when it is installed. */
    private val installer: DebugpyInstaller?,
) : DebugRuntime {
    override val runtime = "python"

    override fun createSwitchPlan(
        request: RunConfigurationRequest,
        resolved: Map<String, String>,
    ): SwitchPlan {
        // A failed write disables debugging for this run rather than failing the launch.
        val dir = try {
            writeBootstrap()
        } catch (e: Exception) {
            System.err.println(
                "Debugger: could not write the Python bootstrap: ${e::class.simpleName}: ${e.message}",
            )
            return SwitchPlan(
                error = "The Python debugger's bootstrap could not be written to the app's data folder, so Python is not debugged.",
            )
        }
        // The request's own PYTHONPATH wins over the resolved one. Blank entries are dropped.
        val existing = (request.env["PYTHONPATH"] ?: resolved["PYTHONPATH"] ?: "")
            .split(File.pathSeparator).filter { it.isNotBlank() }
        // Added only if already installed; nothing is downloaded here.
        val debugpy = installer?.takeIf { it.isInstalled() }?.versionDir()?.toString()
        // The bootstrap comes first, so its sitecustomize.py is found before any other. debugpy
        // comes last, so one the program already has wins. distinct keeps the first occurrence.
        val paths = (listOf(dir.toString()) + existing + listOfNotNull(debugpy)).distinct()
        return SwitchPlan(
            env = mapOf(
                "PYTHONPATH" to paths.joinToString(File.pathSeparator),
                "WTFCODE_DEBUGPY" to "1",
                "PYDEVD_DISABLE_FILE_VALIDATION" to "1",
            ),
        )
    }

    override fun parseAnnouncement(line: String): Announcement? {
        // The whole line must match, and only the loopback address is accepted. The port is passed
        // on as its digit string.
        announcementPattern.find(line)?.let {
            return Announcement.Attach(it.groupValues[1])
        }
        if (line.startsWith("wtfcode debugger: debugpy is not installed")) {
            return Announcement.Note(
                "Python is debugged with debugpy, which this program's Python does not have. " +
                    "Install it in Settings › Languages › Python, then run it again.",
            )
        }
        return null
    }

    /**
     * The bootstrap's folder is named by a hash of its own bytes. Owner-only where the
     * file system allows it, since this folder goes on the debugged program's PYTHONPATH.
     */
    private fun writeBootstrap(): Path {
        val sitecustomize = javaClass.getResourceAsStream("/debugger/python/sitecustomize.py")
            ?.use { it.readBytes() }
            ?: error("The Python bootstrap is missing from this build.")
        return writeHashedScript(bootstrapDir, "python", "sitecustomize.py", sitecustomize).parent
    }

    companion object {
        // The line that announces the port debugpy listens on.
        private val announcementPattern = Regex(
            """^wtfcode debugger: debugpy listening at 127\.0\.0\.1:(\d+)$""",
        )
    }
}
