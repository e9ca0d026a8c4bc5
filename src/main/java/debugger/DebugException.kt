/*
 * Exception type carrying a required, non-null message for debugger failures.
 */
package debugger

class DebugException(override val message: String) : RuntimeException(message)
