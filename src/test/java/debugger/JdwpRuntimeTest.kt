package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class JdwpRuntimeTest {
    private val runtime = JdwpRuntime()
    private val agent = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0"
    private fun plan(request: String?, bash: String?) = runtime.createSwitchPlan(
        RunConfigurationRequest(env = listOfNotNull(request?.let { "JAVA_TOOL_OPTIONS" to it }).toMap()),
        listOfNotNull(bash?.let { "JAVA_TOOL_OPTIONS" to it }).toMap(),
    )

    @Test
    fun addsTheAgentToJavaToolOptionsKeepingWhatIsThere() {
        // The request's value wins over the shell's; the shell's is used when the request has none.
        assertEquals(mapOf("JAVA_TOOL_OPTIONS" to "-Xmx1g $agent"), plan(" -Xmx1g ", "-Dshell=1").env)
        assertEquals("-Dshell=1 $agent", plan(null, "-Dshell=1").env["JAVA_TOOL_OPTIONS"])
        assertEquals(agent, plan(null, null).env["JAVA_TOOL_OPTIONS"])
        // An agent configured already is left alone.
        assertEquals(SwitchPlan.NONE, plan("-agentlib:jdwp=transport=dt_socket,address=5005", null))
        assertEquals(SwitchPlan.NONE, plan(null, "-Xrunjdwp:transport=dt_socket"))
    }

    @Test
    fun readsThePortFromTheAgentsBanner() {
        assertEquals(Announcement.Attach("40123"), runtime.parseAnnouncement("Listening for transport dt_socket at address: 40123"))
        assertEquals(Announcement.Attach("5005"), runtime.parseAnnouncement("Listening for transport dt_socket at address: 127.0.0.1:05005\n"))
        assertNull(runtime.parseAnnouncement("Listening for transport dt_shmem at address: javadebug"))
        assertNull(runtime.parseAnnouncement("Picked up JAVA_TOOL_OPTIONS: -Xmx1g"))
    }
}
