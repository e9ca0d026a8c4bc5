package debugger

import com.altatix.debugger.ExceptionBreaks

/**
 * Adapters attach by default. Restart and terminate stay off unless overridden.
 */
interface DebugAdapter {

    val adapter: String

    val request: String get() = "attach"

    val extensions: Set<String>

    fun supportsRestart(): Boolean = false

    fun supportsTerminate(): Boolean = false

    fun getLaunchArguments(): Map<String, Any?>

    fun filterExceptionBreaks(breaks: ExceptionBreaks, filters: Set<String>): List<String>

    fun defaultExceptionBreaks(breaks: ExceptionBreaks): List<String> = emptyList()
}
