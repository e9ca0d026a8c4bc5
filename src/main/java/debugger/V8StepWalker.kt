package debugger

import com.altatix.client.response.DebugFrameResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugStopResponse
import com.altatix.client.response.DebugValueResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.DebugLimits
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeoutOrNull
import tools.jackson.databind.JsonNode

/**
 * One walk: steps through a call from the pause it starts at, recording a stop for each line, return and exception. When the call is
 * done (or a limit is hit) the program is let go of and the finished walk is handed on as a recording.
 */
class V8StepWalker(
    private val walkId: String,
    private val breakpoint: Breakpoint,
    private val client: DebugSocketClient,
    private val scripts: Map<String, ScriptSource>,
    private val context: DebugContext,
    private val threadName: String,
    private val pausedEvent: JsonNode,
    private val onFinished: (V8StepWalker) -> Unit,
) {
    /**
     * Unbounded, so trySend only fails once the channel is closed, and events sent after that are
     * dropped.
     */
    private val events = Channel<JsonNode>(Channel.UNLIMITED)
    private val limits: DebugLimits = context.limits
    private val startTime: Long = context.timeSource()
    private val stops = mutableListOf<DebugStopResponse>()
    private val symbolCache = HashMap<String, String?>()
    private val scriptLines = HashMap<String, List<String>?>()

    // Per call on the stack, keyed by its index counted from the bottom of the stack: the values last seen in its scopes and the
    // line it last stopped on.
    private val scopeValues = HashMap<Int, Map<String, String>>()
    private val lineStops = HashMap<Int, Int>()
    private var before: List<CallFrame> = emptyList()
    private val exitedFrames = HashSet<Int>()

    /**
     * This is set by close from outside the walk and read by the walking coroutine.
     */
    @Volatile
    private var closed = false
    private var note: String? = null
    private val pendingPromises = mutableListOf<Pair<Int, String>>()

    /** Feed a paused event to the walk. */
    fun accept(node: JsonNode) {
        events.trySend(node)
    }

    /** Marks the walk closed and closes the event channel, so waiting for the next event ends. */
    fun close() {
        closed = true
        events.close()
    }

    /** Steps until the call is done, starting from the paused event the walk was created with. */
    suspend fun walk() {
        try {
            var event = pausedEvent
            var here = parseFrames(event)
            val entered = here.firstOrNull()?.location ?: run {
                resumeProgram("The walk could not read where the program stopped, so nothing was recorded.")
                return
            }
            while (true) {
                // The last match is the bottom-most frame of the entered function, so a recursive
                // call into it counts as deeper, not as a new start. Below zero means the entered
                // call has left the stack.
                val from = here.indexOfLast { it.location == entered }
                recordExits(here)
                if (from < 0) {
                    resumeProgram(null)
                    return
                }
                val top = here.first()
                // Only frames with a source file count toward depth, so library calls in between
                // do not use up limits.depth.
                val depth = here.take(from).count { it.url != null }
                val returnValue = top.node.get("returnValue")
                // A frame without a source file (unmapped, or under node_modules) is stepped out
                // of without being recorded.
                if (top.url == null) {
                    sendCommand("Debugger.stepOut") ?: run {
                        resumeProgram(null)
                        return
                    }
                    event = awaitNextEvent() ?: run {
                        resumeProgram(stopReason())
                        return
                    }
                    here = parseFrames(event)
                    continue
                }
                if (returnValue != null) {
                    recordStop(here, depth, "return", RemoteObjectFormatter.formatValue(returnValue), null)
                    if (isPromise(returnValue)) pinPromise(returnValue)
                    // This marks the returning call so recordExits does not later report it as
                    // having left by an exception.
                    exitedFrames.add(here.size - 1)
                    // The entered call itself returned, so the walk is done.
                    if (from == 0) {
                        resumeProgram(null)
                        return
                    }
                } else {
                    val reason = event.get("reason")?.asString()
                    if (reason == "exception") {
                        val description = event.get("data")?.get("description")?.asString()?.lineSequence()?.firstOrNull() ?: "an exception"
                        recordStop(here, depth, "exception", null, description)
                    } else if (lineStops[here.size - 1] != top.line) {
                        recordStop(here, depth, "line", null, null)
                    }
                }
                if (stops.size >= limits.stops) {
                    resumeProgram(
                        "The walk stopped after ${limits.stops} stops and let the program go on; the rest of this call was not recorded."
                    )
                    return
                }
                before = here
                // Below the depth limit the walk enters calls; at the limit it steps over them,
                // keeping deeper calls out of the recording.
                // Stepping on at the `await` of a called async function would follow its continuation
                // and lose the calls below it, so the walk steps out of it (it returned its promise).
                val command = when {
                    depth > 0 && isAwait(top) -> "Debugger.stepOut".also { exitedFrames.add(here.size - 1) }
                    depth < limits.depth -> "Debugger.stepInto"
                    else -> "Debugger.stepOver"
                }
                sendCommand(command) ?: run {
                    resumeProgram(null)
                    return
                }
                event = awaitNextEvent() ?: run {
                    resumeProgram(stopReason())
                    return
                }
                here = parseFrames(event)
            }
        } catch (e: DebuggerException) {
            // A failure after close is reported only in the note, not logged.
            if (!closed) {
                System.err.println("Debugger: a walk in run ${context.runId} stopped: ${e.message}")
            }
            resumeProgram("The debugger stopped answering during the walk; it is recorded as far as it got.")
        }
    }

    /** The note for when no next paused event arrived: the walk was closed, or the wait timed out. */
    private fun stopReason(): String =
        if (closed) {
            "The program ended, or was let go of, before this call was done."
        } else {
            "The program did not reach its next line within 60 s; the walk stopped there and the program went on."
        }

    /**
     * A closed channel gives null at once, just like the 60 s timeout; stopReason tells the two
     * apart through closed.
     */
    private suspend fun awaitNextEvent(): JsonNode? = withTimeoutOrNull(60_000) { events.receiveCatching().getOrNull() }

    /** Let the program go on from wherever it is stopped, whether the walk finished or stopped on its own, then hand the finished walk over. */
    private suspend fun resumeProgram(reason: String?) {
        // An earlier note is kept when this call brings none.
        note = reason ?: note
        onFinished(this)
        // A closed walk is not resumed and its pins are not awaited; the recording is emitted as
        // it stands.
        if (closed) {
            emitRecording()
            return
        }
        try {
            sendRequest("Debugger.resume")
        } catch (e: DebuggerException) {
            System.err.println("Debugger: a walk in run ${context.runId} could not let the program go on: ${e.message}")
        }
        releaseObjects()
        emitRecording()
    }

    /** A stepping command sent through the session; null once the debugger refused it. */
    private suspend fun sendCommand(method: String): Unit? =
        try {
            sendRequest(method)
            Unit
        } catch (e: DebuggerException) {
            System.err.println("Debugger: $method refused in a walk in run ${context.runId}: ${e.message}")
            null
        }

    /** [DebugSocketClient.request] run interruptibly on the IO dispatcher. */
    private suspend fun sendRequest(
        method: String,
        params: Map<String, Any> = emptyMap(),
    ): JsonNode = runInterruptible(Dispatchers.IO) { client.request(method, params) }

    /**
     * Compares the stack with the one before the last step: a call that is gone without having returned, and that had stopped on a
     * line, gets an exception stop recorded; the state kept for every call that left is dropped.
     */
    private fun recordExits(here: List<CallFrame>) {
        for ((i, call) in before.withIndex()) {
            // Indexes count from the bottom of the stack, so a call keeps its index while calls
            // above it come and go. For example, with five frames, i = 0 (the top) is index 4.
            val index = before.size - 1 - i
            val stillThere = here.getOrNull(here.size - 1 - index)
            if (stillThere?.location == call.location) continue
            val returned = here.any { it.location == call.location }
            // Only a call that stopped on a line, was never seen returning and has a source file
            // gets an exception stop. Calls passed over with stepOver or stepped out of never
            // reach this.
            if (!returned && call.url != null && index !in exitedFrames && index in lineStops) {
                stops.add(
                    buildStop(
                        frames = before.drop(i),
                        top = call,
                        depth = 0,
                        kind = "exception",
                        values = emptyList(),
                        value = null,
                        exception = "left without returning: an exception",
                        line = lineStops[index] ?: call.line,
                    )
                )
            }
            // The state is dropped so that a later call at the same index starts fresh and does
            // not compare its values against the one that left.
            exitedFrames.remove(index)
            scopeValues.remove(index)
            lineStops.remove(index)
        }
        before = here
    }

    /** What the scopes hold at this stop and which of it moved since the last time this call stopped. */
    private suspend fun recordStop(
        frames: List<CallFrame>,
        depth: Int,
        kind: String,
        value: String?,
        exception: String?,
    ) {
        val top = frames.first()
        val index = frames.size - 1
        val read = if (kind == "return") emptyList() else readScopeValues(top.node)
        val recorded = scopeValues[index]
        // Return stops read no scopes, so they leave the last values in place for the comparison.
        if (kind != "return") scopeValues[index] = read.associate { it.name to it.value }
        if (kind == "line") lineStops[index] = top.line
        // The first stop of a call marks nothing changed. After that, a new name counts as
        // changed. For example, with {x: "1"} recorded and x now "2", x is changed.
        val values = read.map { it.copy(changed = recorded != null && recorded[it.name] != it.value) }
        stops.add(buildStop(frames, top, depth, kind, values, value, exception, top.line))
    }

    private fun buildStop(
        frames: List<CallFrame>,
        top: CallFrame,
        depth: Int,
        kind: String,
        values: List<DebugValueResponse>,
        value: String?,
        exception: String?,
        line: Int,
    ): DebugStopResponse = DebugStopResponse(
        index = stops.size,
        file = top.url,
        line = line,
        function = top.functionName,
        symbolId = top.url?.let { resolveSymbol(it, line) },
        depth = depth,
        kind = kind,
        valueChanges = values,
        returnValue = value,
        exception = exception,
        stack = frames.take(depth + 2).map { DebugFrameResponse(it.functionName, it.url, it.line) },
        sessionName = threadName,
        recordingCapturedAtMs = context.timeSource() - startTime,
    )

    private fun resolveSymbol(file: String, line: Int): String? {
        // This is cached per file and line, so repeated stops on a line ask the session once.
        return symbolCache.getOrPut("$file:$line") { context.symbols.symbolAt(file, line) }
    }

    // The call frames of a paused event, each mapped back to its source file where the script's mapping knows it.
    private fun parseFrames(event: JsonNode): List<CallFrame> = event.get("callFrames")?.mapElements(::toFrame) ?: emptyList()

    private fun toFrame(node: JsonNode): CallFrame {
        val location = node.get("location")
        val scriptId = location?.get("scriptId")?.asString() ?: ""
        val script = scripts[scriptId]
        val mapped = script
            ?.mapPosition(location?.get("lineNumber")?.asInt() ?: 0, location?.get("columnNumber")?.asInt() ?: 0)
            ?.let { (source, line) ->
                val file = source?.takeIf { !"$it/".contains("node_modules/") && !it.startsWith("node_modules") }
                file to line
            }
        val url = mapped?.first
        // Protocol line numbers are zero-based, so an unmapped position gets 1 added.
        val line = mapped?.second ?: ((location?.get("lineNumber")?.asInt() ?: 0) + 1)
        val functionLocation = node.get("functionLocation")
        return CallFrame(
            functionName = node.get("functionName")?.asString()?.takeIf { it.isNotEmpty() } ?: "(anonymous)",
            url = url,
            line = line,
            location = "${functionLocation?.get("scriptId")?.asString() ?: scriptId}:${functionLocation?.get("lineNumber")?.asInt()}:${functionLocation?.get("columnNumber")?.asInt()}",
            node = node,
        )
    }

    private suspend fun readScopeValues(node: JsonNode): List<DebugValueResponse> {
        val values = mutableListOf<DebugValueResponse>()
        val seen = HashSet<String>()
        for (scope in node.get("scopeChain")?.mapElements { it } ?: emptyList()) {
            if (scope.get("type")?.asString() !in scopeTypes) continue
            val objectId = scope.get("object")?.get("objectId")?.asString() ?: continue
            val properties = try {
                val response =
                    sendRequest("Runtime.getProperties", mapOf("objectId" to objectId, "ownProperties" to true, "generatePreview" to true))
                response.get("result")?.mapElements { it } ?: emptyList()
            } catch (e: DebuggerException) {
                // A scope whose properties cannot be read is left out; the other scopes are still
                // read.
                continue
            }
            for (property in properties) {
                val name = property.get("name")?.asString() ?: continue
                val value = property.get("value") ?: continue
                // The scope chain runs innermost first, so a shadowed outer name is skipped and
                // the innermost value is kept.
                if (seen.add(name)) {
                    values.add(DebugValueResponse(name, RemoteObjectFormatter.getClassName(value), RemoteObjectFormatter.formatValue(value)))
                }
            }
        }
        return values
    }

    /** Keep the promise's settled value: pin a handle to the object, in a group that is let go of when the walk does. */
    private suspend fun pinPromise(node: JsonNode) {
        val objectId = node.get("objectId")?.asString() ?: return
        try {
            val result = sendRequest(
                "Runtime.callFunctionOn",
                mapOf(
                    "objectId" to objectId,
                    "functionDeclaration" to "function() { return this }",
                    "objectGroup" to "wtfcode-walk",
                ),
            ).get("result")
            val handle = result?.get("objectId")?.asString() ?: return
            // This is the index of the return stop just recorded. Stops are only appended, so it
            // stays valid until releaseObjects rewrites that stop.
            pendingPromises.add((stops.size - 1) to handle)
        } catch (e: DebuggerException) {
            // The promise could not be pinned; the stop keeps what the return line showed.
        }
    }

    /** Whether [frame] is stopped at an `await` (the script's text is fetched once per script). */
    private suspend fun isAwait(frame: CallFrame): Boolean {
        val location = frame.node.get("location") ?: return false
        val scriptId = location.get("scriptId")?.asString() ?: return false
        val lines = scriptLines.getOrPut(scriptId) {
            try {
                sendRequest("Debugger.getScriptSource", mapOf("scriptId" to scriptId)).get("scriptSource")?.asString()?.lines()
            } catch (e: DebuggerException) {
                null
            }
        }
        val text = lines?.getOrNull(location.get("lineNumber")?.asInt() ?: -1) ?: return false
        return text.drop(location.get("columnNumber")?.asInt() ?: 0).startsWith("await")
    }

    private fun isPromise(node: JsonNode): Boolean =
        node.get("subtype")?.asString() == "promise" || node.get("className")?.asString() == "Promise"

    /** Await what is still settling, then let go of the pins. */
    private suspend fun releaseObjects() {
        if (pendingPromises.isEmpty()) return
        // This runs after Debugger.resume, so the promises can settle. All of them share one 5 s
        // budget, and any not reached keep the value shown at the return.
        withTimeoutOrNull(5_000) {
            for ((index, handle) in pendingPromises) {
                val response = try {
                    sendRequest("Runtime.awaitPromise", mapOf("promiseObjectId" to handle, "generatePreview" to true))
                } catch (e: DebuggerException) {
                    continue
                }
                val stop = stops[index]
                val exceptionDetails = response.get("exceptionDetails")
                stops[index] = if (exceptionDetails == null) {
                    stop.copy(returnValue = RemoteObjectFormatter.formatValue(response.get("result")))
                } else {
                    val exception = exceptionDetails.get("exception")
                    val description =
                        exception?.get("description")?.asString()?.lineSequence()?.firstOrNull() ?: exceptionDetails.get("text")?.asString() ?: ""
                    // A rejected promise turns its return stop into an exception stop.
                    stop.copy(kind = "exception", returnValue = null, exception = "rejected: $description")
                }
            }
        }
        // The group is released even after a timeout, and a failure to release it is ignored.
        runCatching { sendRequest("Runtime.releaseObjectGroup", mapOf("objectGroup" to "wtfcode-walk")) }
    }

    /** Hand the finished walk over as a recording. */
    private fun emitRecording() {
        val entry = stops.firstOrNull()
        context.listener.onRecordingUpdate(
            DebugRecordingResponse(
                id = walkId,
                runId = context.runId,
                file = breakpoint.file,
                line = breakpoint.line,
                function = entry?.function ?: "",
                symbolId = entry?.symbolId,
                thread = threadName,
                state = "recorded",
                stops = stops.toList(),
                note = note,
                startedAt = startTime,
            )
        )
    }

    private class CallFrame(
        val functionName: String,
        val url: String?,
        val line: Int,
        val location: String,
        val node: JsonNode,
    )

    private companion object {
        // Scope types whose values are read: the function's locals, its blocks and the catch clause it is in.
        val scopeTypes = setOf("local", "block", "catch")
    }
}
