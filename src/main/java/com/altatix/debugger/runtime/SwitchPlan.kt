package com.altatix.debugger.runtime

import com.altatix.client.request.RunLaunch
import transport.DebugSocket

data class SwitchPlan(
    val environment: Map<String, String> = emptyMap(),
    val launch: RunLaunch? = null,
    val note: String? = null,
    val socket: DebugSocket? = null,
    val alongside: Boolean = false,
) {
    companion object {
        /**
         * Every field defaults, so NONE carries no environment, launch, note or socket.
         */
        val NONE = SwitchPlan()
    }
}
