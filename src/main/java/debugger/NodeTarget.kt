package debugger

import tools.jackson.databind.JsonNode

/**
 * [ScriptListener] for a Node.js debuggee. Scripts are resolved through [FileScriptResolver],
 * frames paused in `__wtfcodeBeforeRun` count as instrumentation, and the session is closed
 * once Node reports that it is waiting for the debugger to disconnect.
 */
class NodeTarget(context: DebugContext) : ScriptListener {
	override val name = "Node"
	override val thread = "main"

	private val resolver: DebugHandleFactory = FileScriptResolver(context)

	override val scriptFactory: DebugHandleFactory get() = resolver

	override fun isInstrumentation(node: JsonNode): Boolean {
		// Only the top frame is checked; a missing or non-string function name does not count.
		return super.isInstrumentation(node) || node.get("callFrames")?.get(0)?.get("functionName")
			?.takeIf(JsonNode::isString)?.asString() == "__wtfcodeBeforeRun"
	}

	override fun start(client: DebugSocketClient) {
		// Pause before any script runs (an ES module too; CommonJS modules stop in the preload instead).
		// Failures are ignored.
		runCatching {
			// Each request is wrapped on its own so one failure does not skip the rest.
			// runIfWaitingForDebugger comes last so the breakpoint is set before the debuggee
			// resumes.
			client.request(
				"Debugger.setInstrumentationBreakpoint",
				mapOf("instrumentation" to "beforeScriptExecution"),
			)
		}
		// Ask Node to send `NodeRuntime.waitingForDisconnect`, which handle() reacts to.
		runCatching { client.request("NodeRuntime.notifyWhenWaitingForDisconnect", mapOf("enabled" to true)) }
		// Let the debuggee go on if it waits for a debugger.
		runCatching { client.request("Runtime.runIfWaitingForDebugger") }
	}

	override fun handle(method: String, params: JsonNode, client: DebugSocketClient): Boolean {
		// Any other event is reported as not handled.
		if (method != "NodeRuntime.waitingForDisconnect") return false
		// Node has finished and waits for the debugger to disconnect.
		client.close()
		return true
	}

	override fun onClose() {
	}
}
