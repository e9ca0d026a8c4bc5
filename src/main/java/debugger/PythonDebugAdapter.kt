package debugger

import com.altatix.debugger.ExceptionBreaks

/** Debugger-specific details for Python code. */
class PythonDebugAdapter : DebugAdapter {
    override val adapter: String = "debugpy"
    private val language: String = "python"

    override val extensions: Set<String> = setOf("py")
    override fun getLaunchArguments(): Map<String, Any?> = mapOf(
        "justMyCode" to true,
        "subProcess" to false,
        "redirectOutput" to false,
        "showReturnValue" to true,
    )
    override fun supportsWalks() = true

    /**
     * caught maps to "raised" and uncaught to "uncaught"; names absent from [offered] are dropped.
     */
    override fun filterExceptionBreaks(breaks: ExceptionBreaks, offered: Set<String>): List<String> = listOfNotNull(
        "raised".takeIf { breaks.caught },
        "uncaught".takeIf { breaks.uncaught },
    ).filter { it in offered }

    override fun supportsTables() = true
}
