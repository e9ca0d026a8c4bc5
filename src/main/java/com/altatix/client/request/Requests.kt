package com.altatix.client.request

/**
 * How a run configuration starts its program: `exec` runs [executable] with [args], `shell` runs
 * the [command] line.
 */
data class RunLaunch(
    val mode: String = "exec",
    val executable: String? = null,
    val args: List<String> = emptyList(),
    val command: String? = null,
)

/** A run configuration as the host defines it; [cwd] is relative to the configuration's root. */
data class RunConfigurationRequest(
    val name: String = "",
    val cwd: String = "",
    val launch: RunLaunch = RunLaunch(),
    val env: Map<String, String> = emptyMap(),
    val attachDebugger: Boolean = false,
)
