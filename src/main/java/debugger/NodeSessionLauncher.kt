/*
 * Checks a Node inspector URL, then opens the websocket client on the IO dispatcher and wraps it
 * in a V8 session.
 */
package debugger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.URI

/**
 * Attaches to a Node inspector over its websocket, on loopback only.
 */
internal class NodeSessionLauncher : CommandHandler {
    override suspend fun handle(url: String, context: DebugContext): DebugSession =
        runInterruptible(Dispatchers.IO) { createNodeSession(url, context) }

    private fun createNodeSession(url: String, context: DebugContext): V8DebuggerSession {
        val uri = URI(url)
        require(uri.scheme == "ws" && uri.host == "127.0.0.1") {
            "Node's inspector is attached on loopback only, not at $url."
        }
        // Blocks until the handshake completes, for at most 10 seconds.
        val client = DebugSocketClient.connect(uri, "Node")
        return V8DebuggerSession(client, context, NodeTarget(context))
    }
}
