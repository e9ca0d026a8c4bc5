package com.altatix.debugger.runtime

import com.altatix.client.request.RunLaunch
import debugger.TempDebugDir

data class SwitchPlan(
    val env: Map<String, String> = emptyMap(),
    val launch: RunLaunch? = null,
    val error: String? = null,
    val socket: TempDebugDir? = null,
    val alongside: Boolean = false,
) {
    companion object {
        /**
         * Every field defaults, so NONE carries no environment, launch, error or socket.
         */
        val NONE = SwitchPlan()
    }
}
