package debugger

import java.io.IOException

/** A debugger failure whose message says what went wrong. */
internal class DebuggerException(override val message: String) : IOException(message)
