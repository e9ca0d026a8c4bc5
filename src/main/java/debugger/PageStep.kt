package debugger

import tools.jackson.databind.JsonNode

/**
 * Listener for a page tab: navigates the tab to [url] once connected, and runs [detach] on close.
 */
class PageStep(
    private val url: String,
    override val scriptFactory: DebugHandleFactory,
    private val detach: () -> Unit,
) : ScriptListener {

    override val thread = "page"
    override val name = "The page"

    override fun start(client: DebugSocketClient) {
        // A failure to set the breakpoint is ignored.
        runCatching {
            // This pauses before each script runs (a plain script too: its breakpoints are set
            // from scriptParsed, which would race it). It is set before navigating, so the first
            // scripts are caught.
            client.request(
                "Debugger.setInstrumentationBreakpoint",
                mapOf("instrumentation" to "beforeScriptExecution"),
            )
        }
        try {
            // The page gets 120,000 ms, which is two minutes, to load.
            client.request("Page.navigate", mapOf("url" to url), timeout = 120_000L)
        } catch (e: DebuggerException) {
            // A load failure is reported, not thrown.
            System.err.println("Debugger: the page at $url did not load: ${e.message}")
        }
    }

    override fun handle(method: String, params: JsonNode, client: DebugSocketClient): Boolean = false

    override fun onClose() = detach()
}
