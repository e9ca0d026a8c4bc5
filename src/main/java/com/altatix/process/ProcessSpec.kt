package com.altatix.process

/**
 * A process to start: its argv, and whether its error output joins its standard output.
 */
data class ProcessSpec(
    val command: List<String>,
    val redirectErrorStream: Boolean = false,
)
