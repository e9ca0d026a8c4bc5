/*
 * Checks JdwpRuntime's two steps without starting a JVM. createSwitchPlan adds a listening JDWP
 * agent to JAVA_TOOL_OPTIONS, and parseAnnouncement turns the agent's banner line into an attach
 * address.
 */
package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement.Attach
import com.altatix.debugger.runtime.SwitchPlan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class JdwpRuntimeTest {
    private val runtime = JdwpRuntime()
    /**
     * Port 0 leaves the port choice to the JDWP agent, so the real port is known only from the
     * banner it prints.
     */
    private val agent = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"
    /**
     * A null value gives an empty map rather than an empty variable.
     */
    private fun env(value: String?) = listOfNotNull(value?.let { "JAVA_TOOL_OPTIONS" to it }).toMap()
    /**
     * The first argument is the request's environment and the second is the shell's.
     */
    private fun plan(request: String?, shell: String?) = runtime.createSwitchPlan(RunConfigurationRequest(env = env(request)), env(shell))

    @Test
    fun addsTheAgentKeepingJavaToolOptionsAndReadsTheBanner() {
        // The request's options win over the shell's; an agent configured already is left alone.
        assertEquals(listOf("-Xmx1g $agent", "-Dshell=1 $agent", agent),
            listOf(plan(" -Xmx1g ", "-Dshell=1"), plan(null, "-Dshell=1"), plan(null, null)).map { it.env["JAVA_TOOL_OPTIONS"] })
        // An existing -agentlib:jdwp or -Xrunjdwp in either environment yields SwitchPlan.NONE.
        assertEquals(listOf(SwitchPlan.NONE, SwitchPlan.NONE), listOf(plan("-agentlib:jdwp=address=5005", null), plan(null, "-Xrunjdwp:x")))
        val banner = "Listening for transport dt_socket at address: "
        assertEquals(listOf(Attach("40123"), Attach("5005"), null, null),
            listOf("${banner}40123", "${banner}127.0.0.1:05005\n", "Listening for transport dt_shmem at address: x", "Picked up JAVA_TOOL_OPTIONS: -Xmx1g")
                .map { runtime.parseAnnouncement(it) })
    }
}
