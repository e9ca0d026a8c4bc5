/*
 * Defines how a listener takes part in a debug session: it is started with a socket client,
 * receives named events with JSON payloads, and is told when the session closes.
 */
package debugger

import tools.jackson.databind.JsonNode

interface ScriptListener {
    val name: String
    val thread: String
    val scriptFactory: DebugHandleFactory
    fun start(client: DebugSocketClient)
    fun handle(event: String, payload: JsonNode, client: DebugSocketClient): Boolean
    fun onClose()
    fun isInstrumentation(node: JsonNode) = node["reason"]?.takeIf { it.isString }?.asString() == "instrumentation"
}
