package com.altatix.debugger

import kotlin.text.substringAfterLast

/**
 * A line breakpoint. `mode` is [PAUSE] or [WALK]; `condition` is optional.
 */
data class Breakpoint(
    val file: String,
    val line: Int,
    val hold: Boolean = false,
    val mode: String = PAUSE,
    val condition: String? = null,
    val enabled: Boolean = true,
) {
    /**
     * Mode and condition are left out: one line, one key.
     */
    val key: String get() = "$file:$line"
    /**
     * A path with no '/' is kept whole.
     */
    val fileName: String get() = file.substringAfterLast('/')

    companion object {
        const val PAUSE = "pause"
        const val WALK = "walk"
    }
}
