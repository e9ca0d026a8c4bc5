package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan

/**
 * JDWP runtime (JVM debugging). Appends
 * `-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0` to
 * `JAVA_TOOL_OPTIONS` unless a JDWP agent is already configured, and turns the agent's
 * `Listening for transport dt_socket at address: <port>` banner into an attach announcement.
 */
internal class JdwpRuntime : DebugRuntime {
    override val runtime = "jvm"

    override fun createSwitchPlan(
        request: RunConfigurationRequest,
        bashEnv: Map<String, String>,
    ): SwitchPlan {
        // A value in the request env wins; the bash env is consulted only when the request lacks
        // the key. Trimming keeps the joined value free of stray spaces.
        val existing = (request.env["JAVA_TOOL_OPTIONS"] ?: bashEnv["JAVA_TOOL_OPTIONS"].orEmpty()).trim()
        // Leave an already configured JDWP agent untouched.
        if (existing.contains("-agentlib:jdwp") || existing.contains("-Xrunjdwp")) {
            return SwitchPlan.NONE
        }

        // Port 0 lets the JVM pick a free port; suspend=n means the program runs without waiting
        // for a debugger. The agent listens on loopback only.
        val dbgOpt = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"
        // Empty existing options are filtered out, so the result is just dbgOpt with no leading
        // space.
        val env = mapOf(
            "JAVA_TOOL_OPTIONS" to listOf(existing, dbgOpt)
                .filter { it.isNotEmpty() }
                .joinToString(" "),
        )
        return SwitchPlan(env = env)
    }

    /**
     * The group is all digits, so toIntOrNull fails only on overflow. Re-stringifying drops
     * leading zeros.
     */
    override fun parseAnnouncement(line: String): Announcement? =
        ANNOUNCE_PATTERN.find(line)?.groupValues?.get(1)?.toIntOrNull()?.let { Announcement.Attach(it.toString()) }

    private companion object {
        val ANNOUNCE_PATTERN = Regex("""Listening for transport dt_socket at address: (?:\S*:)?(\d+)""")
    }
}
