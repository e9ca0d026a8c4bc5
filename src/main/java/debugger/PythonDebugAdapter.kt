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
    override fun supportsRestart() = true

    /**
     * caught maps to "raised" and uncaught to "uncaught"; names absent from requested are dropped.
     */
    override fun filterExceptionBreaks(breaks: ExceptionBreaks, requested: Set<String>): List<String> = listOfNotNull(
        "raised".takeIf { breaks.caught },
        "uncaught".takeIf { breaks.uncaught },
    ).filter { it in requested }

    override fun supportsTerminate() = true
}
