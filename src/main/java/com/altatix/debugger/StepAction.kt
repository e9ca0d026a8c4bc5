package com.altatix.debugger

import debugger.LaunchException

/** A step command: over, into, out or resume. */
enum class StepAction {
    OVER, INTO, OUT, RESUME;

    companion object {
        /**
         * Matches names case-insensitively; an unknown name fails with status 400.
         */
        fun fromName(name: String): StepAction = entries.firstOrNull {
            it.name.equals(name, ignoreCase = true)
        } ?: throw LaunchException(400, "A step is over, into, out or resume.")
    }
}
