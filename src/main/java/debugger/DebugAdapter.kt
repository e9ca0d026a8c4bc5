package debugger

import com.altatix.debugger.ExceptionBreaks

/**
 * Adapters attach by default. Walks and tables stay off unless overridden.
 */
interface DebugAdapter {

    val adapter: String

    val request: String get() = "attach"

    val extensions: Set<String>

    fun supportsWalks(): Boolean = false

    fun supportsTables(): Boolean = false

    fun getLaunchArguments(): Map<String, Any?>

    fun filterExceptionBreaks(breaks: ExceptionBreaks, offered: Set<String>): List<String>

    fun defaultExceptionBreaks(breaks: ExceptionBreaks): List<String> = emptyList()
}
