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
 * Walks a call forward after [breakpoint] stops [threadId], recording each stop's position,
 * function, symbol, locals and which of them changed, and publishing the recording when the
 * walk ends. The thread's debugger events arrive through [submitEvent].
 */
class StepWalker(
    private val walkId: String,
    val threadId: Long,
    private val threadName: String,
    private val breakpoint: Breakpoint,
    private val client: DapConnection,
    private val runContext: DebugContext,
    private val onFinished: (StepWalker) -> Unit
) {

    /** A newly-seen event for this walker's thread. */
    fun submitEvent(event: JsonNode) {
        // Once stop() has closed the inbox, trySend fails without throwing and the event is
        // dropped. While open, the unlimited inbox never rejects an event.
        inbox.trySend(event)
    }

    /** Marks the walker closed and closes its inbox; the thread is then no longer continued by the walk. */
    fun stop() {
        // Set before the inbox closes, so a wait that ends with null in walk() already sees closed
        // and picks the matching note.
        closed = true
        inbox.close()
    }

    suspend fun walk() {
        try {
            var frames =
                fetchStackFrames() ?: return continueProgram("The walk could not read where the program stopped, so nothing was recorded.")
            var user = frames.size
            // A stack smaller than this means the walked call has returned.
            val base = user // stack size where the walk began
            val (startLocals, startValues) = readFrameValues(frames.first())
            rememberValues(user, startValues)
            recordStop(frames, user, base, startLocals, "line")
            while (true) {
                // Step into calls while within the depth limit, otherwise step over.
                val descending = countUserFrames(frames, user, base) < limits.depth
                // stepIn enters calls on the next line; next runs them without stopping.
                val command = if (descending) "stepIn" else "next"
                if (issueCommand(command) == null) {
                    return continueProgram("The program did not reach its next line within 60 s; the walk stopped there and the program went on.")
                }
                val stop = awaitNextStop()
                    ?: return continueProgram(
                        // No event: either the walker was closed or the wait timed out.
                        if (closed) {
                            "The program ended, or was let go of, before this call returned."
                        } else {
                            "The program did not reach its next line within 60 s; the walk stopped there and the program went on."
                        }
                    )
                // The old stack and depth are kept so return stops can be built from frames that
                // are now gone.
                val before = frames
                val beforeUser = user
                frames = fetchStackFrames()
                    ?: return continueProgram("The walk could not read where the program stopped; the rest of this call was not recorded.")
                user = frames.size
                val (frameLocals, values) = readFrameValues(frames.first())
                var locals = frameLocals
                // Must run before rememberValues, which replaces previousValues and drops
                // remembered bindings above the new depth. The old stack is passed because the
                // returned frames are only in it.
                if (user < beforeUser) recordStops(before, beforeUser, user, base, values)
                rememberValues(user, values)
                // Checked after return stops are recorded, so the walked call's own return at
                // depth base is still recorded.
                if (user < base) {
                    // The stack fell below where the walk began: the call has returned.
                    return continueProgram(null)
                }
                val top = frames.first()
                if (stop.get("reason")?.asString() == EXCEPTION_REASON && top.sourcePath != null) {
                    // Stopped on an exception in user code: record it and step on.
                    recordStop(frames, user, base, locals, "exception", describeException())
                    continue
                }
                if (top.sourcePath == null) {
                    // The top frame has no source: step out towards user code.
                    if (issueCommand("stepOut") == null) {
                        return continueProgram(null)
                    }
                    // Only one stepOut is tried; if the new top still has no source, the check
                    // below records nothing and the loop steps again.
                    awaitNextStop() ?: return continueProgram(null)
                    frames = fetchStackFrames() ?: return continueProgram(null)
                    user = frames.size
                    val (unwoundLocals, unwoundValues) = readFrameValues(frames.first())
                    locals = unwoundLocals
                    rememberValues(user, unwoundValues)
                    if (user < base) {
                        return continueProgram(null)
                    }
                }
                val current = frames.first()
                // Recording allows depth equal to the limit, while stepping in needs depth below
                // it, so the deepest recorded frames are stepped over. Stops deeper than the limit
                // are not recorded.
                if (current.sourcePath != null && countUserFrames(frames, user, base) <= limits.depth) {
                    // Back in a caller on the line it was last recorded at: not a new stop.
                    val previousLine = lastLineByDepth[user]
                    if (user < beforeUser && previousLine == current.lineNumber) {
                        continue
                    }
                    recordStop(frames, user, base, locals, "line")
                    // Return stops added by recordStops also count, but the limit is only checked
                    // after a line stop.
                    if (stops.size >= limits.stops) {
                        return continueProgram(
                            "The walk stopped after ${limits.stops} stops and let the program go on; the rest of this call was not recorded."
                        )
                    }
                }
            }
        } catch (e: DapException) {
            // Failures after the walker was closed are not logged.
            if (!closed) {
                System.err.println("Debugger: a walk in run ${runContext.runId} stopped: ${e.message}")
            }
            continueProgram("The debugger stopped answering during the walk; it is recorded as far as it got.")
        }
    }

    /** Sends one DAP request on the IO dispatcher, interruptibly. */
    private suspend fun request(command: String, arguments: Map<String, Any>): JsonNode =
        runInterruptible(Dispatchers.IO) { client.sendRequest(command, arguments) }

    /**
     * Waits up to 60 s for the next event for this thread. Returns null on timeout or when
     * the inbox is closed.
     */
    private suspend fun awaitNextStop(): JsonNode? = withTimeoutOrNull(STEP_TIMEOUT_MILLIS) {
        // A closed inbox gives a closed result here rather than an exception, so it also yields
        // null.
        inbox.receiveCatching().getOrNull()
    }

    /** Issues a stepping command; null when the debugger refuses it. */
    private suspend fun issueCommand(command: String): Unit? {
        try {
            request(command, mapOf("threadId" to threadId))
        } catch (e: DapException) {
            System.err.println("Debugger: $command refused in a walk in run ${runContext.runId}: ${e.message}")
            return null
        }
        return Unit
    }

    /**
     * Describes the exception the thread stopped on, from its id and description.
     * Falls back to "an exception" when the request fails or neither field has text.
     */
    private suspend fun describeException(): String {
        val info = try {
            request("exceptionInfo", mapOf("threadId" to threadId))
        } catch (e: DapException) {
            return "an exception"
        }
        val type = info.get("exceptionId")?.asString()
        val description = info.get("description")?.asString()
        // Either field may be missing or repeat the other.
        return listOfNotNull(type, description).filter { it.isNotBlank() }.distinct().joinToString(": ")
            .ifEmpty { "an exception" }
    }

    /**
     * Reads up to 200 frames of the thread's stack. Null when the request fails or the
     * stack is empty.
     */
    private suspend fun fetchStackFrames(): List<FrameInfo>? {
        val frames = try {
            // At most 200 frames are read, so depths from frames.size never exceed 200.
            request("stackTrace", mapOf("threadId" to threadId, "startFrame" to 0, "levels" to 200))
                .get("stackFrames")
        } catch (e: DapException) {
            return null
        }
        val decoded = frames?.let { JsonArrays.mapElements(it, ::parseFrame) }
        // An empty stack counts as a failure, so callers can take first() of any non-null result.
        return if (decoded.isNullOrEmpty()) null else decoded
    }

    /**
     * Reads the frame's first non-expensive scope: its locals, and apart from them its
     * `(return) <call>` bindings by name. Empty when a request fails or there is no such scope.
     */
    private suspend fun readFrameValues(frame: FrameInfo): Pair<List<DebugValueResponse>, Map<String, String>> {
        val scopes = try {
            request("scopes", mapOf("frameId" to frame.frameId)).get("scopes")
                ?.let { JsonArrays.mapElements(it, ::scopeNode) }
                ?: emptyList()
        } catch (e: DapException) {
            return Pair(emptyList(), emptyMap())
        }
        val source = scopes.firstOrNull { it.get("expensive")?.asBoolean() != true }
        val reference = source?.get("variablesReference")?.asLong() ?: return Pair(emptyList(), emptyMap())
        val entries = try {
            request("variables", mapOf("variablesReference" to reference)).get("variables")
                ?.let { variables -> JsonArrays.mapElements(variables, ::variableNode) }
                ?: emptyList()
        } catch (e: DapException) {
            // A failed read records no values.
            emptyList()
        }
        val returns = LinkedHashMap<String, String>()
        val locals = ArrayList<DebugValueResponse>()
        for (node in entries) {
            // Missing fields read as empty strings.
            val name = node.get("name")?.asString().orEmpty()
            val value = node.get("value")?.asString().orEmpty()
            val type = node.get("type")?.asString().orEmpty()
            // Kept under the full name, prefix included, to match the "(return) <function>" lookup
            // in recordStops.
            if (name.startsWith(RETURN_PREFIX)) {
                returns[name] = value
                continue
            }
            // For example, "x variables" with no type and no value is skipped. A real local with
            // that name and a value is kept.
            if (type.isEmpty() && value.isEmpty() && name.endsWith(GROUP_SUFFIX)) {
                // An unexpanded child group ("<id> variables"), not a value.
                continue
            }
            locals.add(DebugValueResponse(name, type, value))
        }
        return Pair(locals, returns)
    }

    /**
     * Ends the walk: publishes the recording, reports the walker as done and, unless it was
     * closed, lets the thread continue.
     */
    private suspend fun continueProgram(note: String?) {
        // A new reason replaces the previous note; null keeps it.
        this.note = note ?: this.note
        // Every way out of the walk publishes the whole recording, even with no stops; then
        // function is empty and symbolId null.
        publishRecording()
        onFinished(this)
        // A closed walker neither continues nor logs; the thread's later handling is left to
        // whoever closed it.
        if (closed) return // The thread no longer belongs to this walker.
        try {
            request("continue", mapOf("threadId" to threadId))
        } catch (e: DapException) {
            System.err.println("Debugger: a walk in run ${runContext.runId} could not let its thread go on: ${e.message}")
        }
    }

    private fun publishRecording() {
        val funcName = stops.firstOrNull()?.function.orEmpty()
        runContext.listener.onRecordingUpdate(
            DebugRecordingResponse(
                id = walkId,
                runId = runContext.runId,
                file = breakpoint.file,
                line = breakpoint.line,
                function = funcName,
                symbolId = stops.firstOrNull()?.symbolId,
                thread = threadName,
                state = "recorded",
                stops = stops.toList(),
                note = note,
                startedAt = startMillis
            )
        )
    }

    /** Remembers the return bindings seen at the current stack depth. */
    private fun rememberValues(user: Int, values: Map<String, String>) {
        // Holds the bindings of the latest stop, whatever its depth.
        previousValues = values
        // Depths above the current one belong to frames that already returned.
        returnsByDepth.keys.removeIf { it > user }
        returnsByDepth[user] = values
    }

    private fun recordStop(
        frames: List<FrameInfo>,
        user: Int,
        base: Int,
        values: List<DebugValueResponse>,
        reason: String,
        exception: String? = null
    ) {
        val top = frames.first()
        // Deeper entries belong to frames that already returned, so a later call at that depth is
        // not compared with them.
        valuesByDepth.keys.removeIf { it > user }
        lastLineByDepth.keys.removeIf { it > user }
        val previous = valuesByDepth[user]
        valuesByDepth[user] = values.associate { it.name to it.value }
        // Only line stops remember their line, for the repeat check in walk().
        if (reason == "line") lastLineByDepth[user] = top.lineNumber
        val index = stops.size
        val symbolId = top.sourcePath?.let { resolveSymbol(it, top.lineNumber) }
        val depth = countUserFrames(frames, user, base)
        // A value is marked changed only against an earlier stop at the same depth.
        val rows = values.map { DebugValueResponse(it.name, it.type, it.value, previous != null && previous[it.name] != it.value) }
        // The stack shown reaches two frames past the walk's starting depth.
        val recordDepth = maxOf(0, user - base) + 2
        val stack = frames.take(recordDepth).map { DebugFrameResponse(it.functionName, it.sourcePath, it.lineNumber) }
        stops.add(
            DebugStopResponse(
                index = index,
                file = top.sourcePath,
                line = top.lineNumber,
                function = top.functionName,
                symbolId = symbolId,
                depth = depth,
                kind = reason,
                valueChanges = rows,
                exception = exception,
                stack = stack,
                sessionName = threadName,
                recordingCapturedAtMs = runContext.timeSource() - startMillis
            )
        )
    }

    /**
     * Records a return stop for each user frame at or above [base] that closed between two
     * stops. Its return value comes from the `(return) <function>` bindings that differ from
     * [previousValues] or from those remembered at the new depth; without one the frame is
     * recorded as left by an exception.
     */
    private fun recordStops(
        frames: List<FrameInfo>,
        prevUser: Int,
        user: Int,
        base: Int,
        values: Map<String, String>
    ) {
        val caller = returnsByDepth[user] ?: emptyMap()
        // A binding is kept if it differs from either the last bindings seen or those remembered
        // at the caller's depth. One equal to both is taken as stale.
        val returns = values.filter { (name, value) ->
            previousValues[name] != value || caller[name] != value
        }
        // The top prevUser - user frames of the old stack closed. For example, a stack going from
        // 8 to 6 frames closes frames[0] at depth 8 and frames[1] at depth 7.
        val returned = minOf(frames.size, prevUser - user)
        for (i in 0 until returned) {
            val callee = frames[i]
            val depth = prevUser - i
            // Frames without a source are skipped here but still occupy a depth.
            callee.sourcePath ?: continue
            if (depth < base) continue
            // The stack as it was from the closing frame downward.
            val exit = frames.drop(i)
            // debugpy binds "(return) f" (to None) for a frame left by an exception too; the exception
            // stop just recorded in that frame tells them apart.
            val value = returns["$RETURN_PREFIX${callee.functionName}"]?.takeIf { i > 0 || stops.lastOrNull()?.kind != "exception" }
            val recordDepth = maxOf(0, depth - base) + 2
            stops.add(
                DebugStopResponse(
                    index = stops.size,
                    file = callee.sourcePath,
                    line = lastLineByDepth[depth] ?: callee.lineNumber,
                    function = callee.functionName,
                    symbolId = resolveSymbol(callee.sourcePath, callee.lineNumber),
                    depth = countUserFrames(exit, depth, base),
                    kind = if (value != null) "return" else "exception",
                    valueChanges = emptyList(),
                    returnValue = value,
                    exception = if (value == null) {
                        "left without returning: an exception, or a generator's yield"
                    } else {
                        null
                    },
                    stack = exit
                        .take(recordDepth)
                        .map { DebugFrameResponse(it.functionName, it.sourcePath, it.lineNumber) },
                    sessionName = threadName,
                    recordingCapturedAtMs = runContext.timeSource() - startMillis
                )
            )
            // The returned frame's memory is dropped.
            valuesByDepth.remove(depth)
            lastLineByDepth.remove(depth)
        }
    }

    /**
     * Counts frames with a source among the top `user - base` frames; returns `user - base`
     * itself when that is not positive.
     */
    private fun countUserFrames(frames: List<FrameInfo>, user: Int, base: Int): Int {
        // At the starting depth this gives 0, and below it a negative number. For example, user =
        // 8 and base = 5 counts frames with a source among the top 3.
        val upto = (user - base).takeIf { it > 0 } ?: return user - base
        return frames.take(upto).count { it.sourcePath != null }
    }

    private val symbolCache = HashMap<String, String?>() // "file:line" -> symbol id

    /** Resolves the symbol at a source line, cached per `path:line`. */
    private fun resolveSymbol(path: String, line: Int): String? {
        val cacheKey = "$path:$line"
        // getOrPut treats a stored null as absent, so a line with no symbol is looked up again
        // each time.
        return symbolCache.getOrPut(cacheKey) { runContext.symbols.symbolAt(path, line) }
    }

    private fun parseFrame(node: JsonNode): FrameInfo {
        // Paths are made relative by the run context; a missing id or line becomes 0.
        val path = node.get("source")?.get("path")?.asString()
        return FrameInfo(
            frameId = node.get("id")?.asLong() ?: 0L,
            functionName = node.get("name")?.asString().orEmpty(),
            sourcePath = path?.let(runContext::relativeToRoot),
            lineNumber = node.get("line")?.asInt() ?: 0
        )
    }

    // Identity mappers for JSON array elements.
    private fun scopeNode(node: JsonNode): JsonNode = node
    private fun variableNode(node: JsonNode): JsonNode = node

    /** One stack frame as read from a `stackTrace` response. */
    private class FrameInfo(
        val frameId: Long,
        val functionName: String,
        val sourcePath: String?,
        val lineNumber: Int
    )

    /**
     * Unlimited, so submitEvent never blocks or drops an event while the inbox is open.
     */
    private val inbox = Channel<JsonNode>(Channel.UNLIMITED)
    private val limits: DebugLimits = runContext.limits
    /**
     * Stop times are measured from this moment; the recording itself carries the absolute value.
     */
    private val startMillis: Long = runContext.timeSource()
    private val stops = ArrayList<DebugStopResponse>()
    /** Locals recorded at each stack depth, for marking changed values. */
    private val valuesByDepth = HashMap<Int, Map<String, String>>()
    /** Line of the last line stop recorded at each stack depth. */
    private val lastLineByDepth = HashMap<Int, Int>()
    private var previousValues: Map<String, String> = emptyMap()
    /** Return bindings last seen at each stack depth. */
    private val returnsByDepth = HashMap<Int, Map<String, String>>()
    /**
     * Written by stop() and read inside walk(); volatile makes the write visible across threads.
     */
    @Volatile private var closed = false
    private var note: String? = null

    private companion object {
        const val STEP_TIMEOUT_MILLIS = 60_000L
        const val EXCEPTION_REASON = "exception"
        const val RETURN_PREFIX = "(return) "
        const val GROUP_SUFFIX = " variables"
    }
}
