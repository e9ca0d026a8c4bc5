package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan

/**
 * The browser runtime: a dev server's `Local:` line announces the page to attach to.
 */
class BrowserRuntime : DebugRuntime {

    override val runtime = "browser"

    override fun createSwitchPlan(request: RunConfigurationRequest, env: Map<String, String>): SwitchPlan =
        SwitchPlan.NONE

    override fun parseAnnouncement(text: String): Announcement? {
        // Colour codes are stripped first, so a coloured `Local:` line still matches.
        val cleaned = ansiEscapePattern.replace(text, "")
        val attachUrl = announcePattern.find(cleaned)?.groupValues?.get(1) ?: return null
        return Announcement.Attach(attachUrl)
    }

    private companion object {
        // A `Local:` line naming a loopback address with a port.
        val announcePattern = Regex("""\bLocal:?\s+(https?://(?:localhost|127\.0\.0\.1|\[::1]):\d{2,5})/?(?:\s|$)""")
        val ansiEscapePattern = Regex("""\u001B\[[0-9;]*m""")
    }
}
