/*
 * Supplies lldb-dap settings that attach to a Rust process by id. filterExceptionBreaks never
 * selects a filter, so only the default breaks can request rust_panic.
 */
package debugger

import com.altatix.debugger.ExceptionBreaks

/**
 * Debugger-specific details for Rust programs, attached to by process id through lldb-dap.
 */
class RustDebugAdapter(private val processId: Long) : DebugAdapter {
    private val language: String = "rust"
    override val adapter: String = "lldb-dap"
    /**
     * C and C++ sources are included alongside Rust.
     */
    override val extensions: Set<String> = setOf(
        "rs",
        "c", "cc", "cpp", "h", "hpp",
    )
    override fun getLaunchArguments(): Map<String, Any?> {
        return mapOf("pid" to processId)
    }

    override fun filterExceptionBreaks(breaks: ExceptionBreaks, offered: Set<String>): List<String> = emptyList()
    override fun defaultExceptionBreaks(breaks: ExceptionBreaks): List<String> {
        // Any enabled setting maps to the single rust_panic filter.
        if (breaks.any) return listOf("rust_panic")
        return emptyList()
    }
}
