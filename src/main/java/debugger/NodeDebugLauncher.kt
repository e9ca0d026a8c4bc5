package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import java.nio.file.Path

/**
 * Node's debug runtime: adds the inspector on loopback to `NODE_OPTIONS` (keeping what is there),
 * so the program waits for the debugger, with a preload that stops the main module once before its
 * first line (in `__wtfcodeBeforeRun`, which [NodeTarget] resumes at once). Node's
 * `Debugger listening on ws://127.0.0.1:PORT/ID` line becomes the attach announcement.
 */
class NodeDebugLauncher(
    /** Where the preload script is written. */
    private val scriptDir: Path,
) : DebugRuntime {
    override val runtime = "node"

    override fun createSwitchPlan(
        request: RunConfigurationRequest,
        bashEnv: Map<String, String>,
    ): SwitchPlan {
        // A value in the request env wins; the bash env is consulted only when the request lacks
        // the key.
        val existing = (request.env["NODE_OPTIONS"] ?: bashEnv["NODE_OPTIONS"].orEmpty()).trim()
        // Without the preload the program still waits for the debugger, it just runs its first
        // lines before the breakpoints are set.
        val preload = runCatching { writePreload() }
            .onFailure { System.err.println("Debugger: could not write the Node preload: ${it::class.simpleName}: ${it.message}") }
            .getOrNull()
        // Port 0 lets Node pick a free port; --inspect-wait waits for the debugger without
        // stopping, and the preload makes the one stop the debugger needs.
        val options = listOfNotNull(
            existing.takeIf { it.isNotEmpty() },
            "--inspect-wait=127.0.0.1:0",
            preload?.let { "--require \"" + it.toString().replace("\\", "\\\\").replace("\"", "\\\"") + "\"" },
        )
        return SwitchPlan(mapOf("NODE_OPTIONS" to options.joinToString(" ")))
    }

    override fun parseAnnouncement(line: String): Announcement? =
        ANNOUNCE_PATTERN.find(line)?.groupValues?.get(1)?.let { Announcement.Attach(it) }

    /** Writes the bundled preload into a folder named by a hash of its bytes; returns the file. */
    private fun writePreload(): Path {
        val script = javaClass.getResourceAsStream("/debugger/node/before-run.js")
            ?.use { it.readBytes() }
            ?: error("The Node preload is missing from this build.")
        return writeHashedScript(scriptDir, "node", "before-run.js", script)
    }

    private companion object {
        val ANNOUNCE_PATTERN = Regex("""Debugger listening on (ws://127\.0\.0\.1:\d+/[\w-]+)""")
    }
}
