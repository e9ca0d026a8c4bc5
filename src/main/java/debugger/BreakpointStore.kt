package debugger

import com.altatix.debugger.Breakpoint

/**
 * Stores breakpoints by project folder.
 */
interface BreakpointStore {
    /** The breakpoints stored for [folder]. */
    fun getBreakpoints(folder: String): List<Breakpoint>

    /** Stores [breakpoints] for [folder]. */
    fun setBreakpoints(folder: String, breakpoints: List<Breakpoint>)

    /**
     * Breakpoints set on EMPTY are dropped, so a later getBreakpoints always returns an empty
     * list.
     */
    companion object {
        /** A store that keeps nothing. */
        val EMPTY: BreakpointStore = object : BreakpointStore {
            override fun getBreakpoints(folder: String) = emptyList<Breakpoint>()

            override fun setBreakpoints(folder: String, breakpoints: List<Breakpoint>) {
                // no-op
            }
        }
    }
}
