package debugger

import com.altatix.debugger.ExceptionBreaks
import java.nio.file.Path

/**
 * Debugger-specific details for Go programs.
 *
 * Attaches to a remote delve server (`mode: remote`).
 */
class GoDebugAdapter(
    private val sourceDir: Path? = null,
) : DebugAdapter {
    private val language: String = "go"
    override val adapter: String = "go"
    override val extensions: Set<String> = setOf("go")
    /**
     * substitutePath is added only when a source directory is given.
     */
    override fun getLaunchArguments(): Map<String, Any> = mapOf(
        "request" to "attach",
        "mode" to "remote",
        "stopOnEntry" to false,
    ) + (
        sourceDir?.let {
            mapOf(
                "substitutePath" to listOf(
                    mapOf(
                        // Strip the source directory from the file paths delve reports.
                        "from" to it.toString(),
                        "to" to "",
                    ),
                ),
            )
        } ?: emptyMap()
        )

    /**
     * Only the uncaught setting maps to delve's panic filters, and only those present in [offered]
     * are returned.
     */
    override fun filterExceptionBreaks(breaks: ExceptionBreaks, offered: Set<String>): List<String> =
        if (breaks.uncaught) panicBreakNames.filter { it in offered } else emptyList()

    /**
     * With caught breaks on, the default name is runtime.gopanic.
     */
    override fun defaultExceptionBreaks(breaks: ExceptionBreaks): List<String> = if (breaks.caught) {
        listOf("runtime.gopanic")
    } else {
        emptyList()
    }

    private companion object {
        private val panicBreakNames = listOf("unrecovered-panic", "runtime-fatal-throw")
    }
}
