package debugger

/**
 * The host's symbol index: what a source line belongs to. Both answers are null where the
 * index knows nothing.
 */
interface SymbolResolver {
    /** The id of the symbol (function, method) that holds [line] of [file]. */
    fun symbolAt(file: String, line: Int): String?

    /** The readable name of the function that holds [line] of [file]. */
    fun nameAt(file: String, line: Int): String?

    companion object {
        /** An index that knows no symbols. */
        val EMPTY: SymbolResolver = object : SymbolResolver {
            override fun symbolAt(file: String, line: Int): String? = null

            override fun nameAt(file: String, line: Int): String? = null
        }
    }
}
