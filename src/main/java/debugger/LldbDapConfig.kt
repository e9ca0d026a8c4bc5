/*
 * Builds the launch arguments for a native lldb-dap session from a Bazel launch, which supplies
 * the program, arguments, working directory and workspace. When a workspace is known, an LLDB init
 * command maps relative "." source paths onto it.
 */
package debugger

import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.bazel.BazelLaunch

class LldbDapConfig(private val bazelLaunch: BazelLaunch) : DebugAdapter {

    override val adapter: String = "lldb-dap"
    private val type: String = "native"
    override val request: String = "launch"

    override val extensions: Set<String> = setOf(
        "c", "cc", "cpp", "cxx", "c++", "h", "hh", "hpp", "hxx", "h++", "ipp", "tpp", "inl",
        "rs",
        "m", "mm"
    )

    /**
     * Returns no exception breakpoints, whatever is requested or offered.
     */
    override fun filterExceptionBreaks(breaks: ExceptionBreaks, offered: Set<String>): List<String> = emptyList()

    override fun getLaunchArguments(): Map<String, Any?> {
        val ws = bazelLaunch.workspace
        val initCommands = if (ws != null) {
            listOf("settings set target.source-map . ${quoteSettingValue(ws)}")
        } else emptyList()
        return buildMap {
            put("program", bazelLaunch.program)
            put("args", bazelLaunch.args)
            put("cwd", bazelLaunch.cwd)
            put("initCommands", initCommands)
            put("disableASLR", false)
        }
    }

    /**
     * Escapes backslashes before quotes so the quote escapes are not doubled, then wraps the
     * result in quotes; e.g. a"b becomes "a\"b".
     */
    private fun quoteSettingValue(s: String): String =
        "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
}
