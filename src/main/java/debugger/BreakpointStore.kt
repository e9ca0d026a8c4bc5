package debugger

import com.altatix.debugger.Breakpoint

/**
 * Stores breakpoints by source file.
 */
interface BreakpointStore {
    /** The breakpoints stored for [file]. */
    fun getBreakpoints(file: String): List<Breakpoint>

    /** Stores [breakpoints] for [file]. */
    fun setBreakpoints(file: String, breakpoints: List<Breakpoint>)

    /**
     * Breakpoints set on EMPTY are dropped, so a later getBreakpoints always returns an empty
     * list.
     */
    companion object {
        /** A store that keeps nothing. */
        val EMPTY: BreakpointStore = object : BreakpointStore {
            override fun getBreakpoints(file: String) = emptyList<Breakpoint>()

            override fun setBreakpoints(file: String, breakpoints: List<Breakpoint>) {
                // no-op
            }
        }
    }
}
