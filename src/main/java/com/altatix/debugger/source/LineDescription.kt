package com.altatix.debugger.source

/** A line of code and the function it sits in, or nulls where either is unknown. */
data class LineDescription(
    val code: String?,
    val function: String?,
)
