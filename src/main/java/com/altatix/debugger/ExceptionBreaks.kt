package com.altatix.debugger

/** Which exception events to stop on. */
data class ExceptionBreaks(
    val caught: Boolean = false,
    val uncaught: Boolean = false,
) {
    val any: Boolean get() = caught || uncaught

    companion object {
        /**
         * Both flags are off here, so any is false.
         */
        val NONE = ExceptionBreaks()
    }
}
