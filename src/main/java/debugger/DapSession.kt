package debugger

import com.altatix.client.Json
import com.altatix.client.response.DebugDisassemblyResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugMemoryResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugTableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.client.response.DebugWatchpointResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import tools.jackson.databind.JsonNode
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class DapSession(
    private val client: DapConnection,
    private val adapter: DebugAdapter,
    private val context: DebugContext,
    private val closeable: AutoCloseable? = null,
) : DebugSession {
    /**
     * Eight characters of a random UUID; it starts every stop's handle and names the walk scope.
     */
    override val id: String = UUID.randomUUID().toString().take(8)

    /** The breakpoints the program is meant to stop at, keyed by [Breakpoint.key]. */
    private val breakpoints = AtomicReference<Map<String, Breakpoint>>(emptyMap())

    /** The lines last sent to the adapter, per file. */
    private val fileLines = ConcurrentHashMap<String, List<Int>>()
    /**
     * Adapter breakpoint id to "file:line". onStopped looks these keys up in the breakpoints map,
     * so they must match Breakpoint.key.
     */
    private val breakpointKeysById = ConcurrentHashMap<Long, String>()
    /**
     * Keys the adapter reported verified. A file's entries are rebuilt on every sync of it, and
     * breakpoint events flip single keys in between.
     */
    private val verifiedKeys = ConcurrentHashMap.newKeySet<String>()

    /** While set, no breakpoints are sent to the adapter. */
    private val breakpointsDisabled = AtomicBoolean(false)

    /** The exception breakpoints asked for, and the ids of the function breakpoints set for them. */
    private val exceptionBreaks = AtomicReference(ExceptionBreaks.NONE)
    /**
     * Replaced only after a successful setFunctionBreakpoints; a refused request keeps the old
     * ids.
     */
    private val panicBreakpointIds = ConcurrentHashMap.newKeySet<Long>()

    /** A pause is in flight, so the stop it lands on is the user's. */
    private val pauseRequested = AtomicBoolean(false)

    /**
     * A line asked to run to, kept among its file's breakpoints until the
     * next stop.
     */
    private val pendingLine = AtomicReference<Pair<String, Int>?>(null)

    /**
     * Serializes breakpoint writes. Before [configured] is set nothing writes
     * at all: the handshake sends the first set once the adapter is ready.
     */
    private val lock = ReentrantLock()
    private val configured = AtomicBoolean(false)

    private val closed = AtomicBoolean(false)
    private val initialized = CompletableFuture<Unit>()
    /**
     * Stays null unless an "exited" event carries a code.
     */
    private val exitCode = AtomicReference<Int?>()
    @Volatile
    private var capabilities: JsonNode = Json.mapper.createObjectNode()

    /** The stops being walked, per the thread they stopped on. */
    private val walks = ConcurrentHashMap<Long, StepWalker>()
    /**
     * Lazy, so a session that never walks never creates the scope.
     */
    private val scope by lazy { newScope(this) }
    /**
     * Set when the first walk launches and never cleared; stopWalks uses it to avoid creating the
     * scope just to cancel it.
     */
    private val walking = AtomicBoolean(false)

    /** The threads that are stopped and can be answered for, by numeric id. */
    private val stoppedThreads = ConcurrentHashMap<Long, DapPause>()
    /**
     * Each stop's handle gets a fresh count, which ThreadOrderComparator sorts by.
     */
    private val stopCounter = AtomicLong()
    private val threadNames = ConcurrentHashMap<Long, String>()

    init {
        // The handler is in place before the reader starts, so the first events read are
        // dispatched.
        client.setEventHandler { event, body -> dispatchEvent(event, body) }
        client.startReader()
    }

    /**
     * Reads false for anything absent, and for everything before the initialize response replaces
     * the empty object.
     */
    private fun isCapabilitySupported(name: String): Boolean = capabilities.get(name)?.asBoolean() ?: false

    /** Send the armed lines and the exception filters, now the adapter is ready. */
    private fun syncAllBreakpoints() {
        // Files last sent are included so a file whose breakpoints were all removed is cleared at
        // the adapter too.
        val files = (breakpoints.get().values.map { it.file } + fileLines.keys)
            .filter { isDebuggable(it) }.toSet()
        files.forEach { file -> syncBreakpoints(file) }
        syncExceptionBreakpoints()
    }

    /**
     * The extension is compared lowercased; a file with no dot has the extension "".
     */
    private fun isDebuggable(file: String) = file.substringAfterLast('.', "").lowercase() in adapter.extensions

    private fun syncBreakpoints(file: String) {
        val lines: List<Pair<Int, String?>> = when {
            // Disabled means sending an empty list, which clears the file at the adapter.
            breakpointsDisabled.get() -> emptyList()
            else -> breakpoints.get().values
                .filter { it.file == file && it.enabled }
                .sortedWith(compareBy(Breakpoint::line))
                .map { it.line to it.condition?.takeIf(String::isNotBlank) }
        }

        // Keep a breakpoint on the pending line set for as long as the code
        // behind it is unloaded, however many other breakpoints are removed in
        // the meantime: the whole file is replaced by whatever this says.
        val pendingLineNumber = pendingLine.get()?.takeIf { it.first == file }?.second
        /**
         * The lines to replace the file's breakpoints with: the real ones, and
         * the asked-ahead one while it has not stopped on anything.
         */
        val linesToSend = pendingLineNumber?.let {
            // If the pending line is already a breakpoint its condition is kept; otherwise it is
            // appended unconditionally. E.g. [(3), (10, "x>1")] with pending 7 gives [(3), (10,
            // "x>1"), (7)].
            lines.takeIf { k -> k.any { v -> v.first == it } } ?: (lines + Pair(it, null))
        } ?: lines
        // Nothing to set and nothing set before: no request.
        if (linesToSend.isEmpty() && !fileLines.containsKey(file)) return
        // A refused request leaves no results, so every key in the file loses its id mapping and
        // verified mark.
        val results = try {
            val firsts = linesToSend.map(Pair<Int, String?>::first)
            val response = client.sendRequest(
                "setBreakpoints",
                mapOf(
                    "source" to mapOf(
                        "path" to canonicalPath(file),
                        "name" to file.substringAfterLast('/'),
                    ),
                    "breakpoints" to linesToSend.map { (line, condition) ->
                        if (condition != null && isCapabilitySupported("supportsConditionalBreakpoints")) {
                            mapOf("line" to line, "condition" to condition)
                        } else mapOf("line" to line)
                    },
                    "lines" to firsts,
                    "sourceModified" to false,
                ),
            )
            // Results are matched to the asked lines by position.
            response["breakpoints"]?.let { JsonArrays.map(it) { node -> node } } ?: emptyList()
        } catch (e: DapException) {
            System.err.println("Debugger: ${adapter.adapter} took no breakpoints in $file: ${e.message}")
            emptyList()
        }

        // Ids from the previous answer for this file no longer apply.
        breakpointKeysById.entries.removeIf { isInFile(file, it.value) }
        verifiedKeys.removeIf { isInFile(file, it) }
        for ((index, asked) in linesToSend.withIndex()) {
            // Keyed by the line asked for, even if the adapter placed it elsewhere.
            val key = "$file:${asked.first}"
            // A missing result leaves that line unmapped and unverified.
            val node = results.getOrNull(index) ?: continue
            node["id"]?.let { breakpointKeysById[it.asLong()] = key }
            if (node["verified"]?.asBoolean() == true) verifiedKeys.add(key)
        }

        // fileLines records what was last sent, so the early return above can tell a file that
        // still needs clearing.
        if (linesToSend.isEmpty()) {
            fileLines.remove(file)
        } else {
            fileLines[file] = linesToSend.map(Pair<Int, String?>::first)
        }
        context.listener.notifyBreakpointsChanged()
    }

    /** The source path with symlinks resolved, or as given when it cannot be. */
    private fun canonicalPath(file: String): String {
        val path = context.resolvePath(file)
        // toRealPath fails on a missing file; the resolved path is sent as is then.
        return runCatching { path.toRealPath() }.getOrDefault(path).toString()
    }

    /**
     * Only the text after the last ':' is dropped, so "a:b/c.py:12" gives "a:b/c.py".
     */
    private fun isInFile(file: String, key: String) = key.substringBeforeLast(':') == file

    /** The filters the run asked for, sent only if the adapter made them. */
    private fun syncExceptionBreakpoints() {
        val breaks = if (breakpointsDisabled.get()) ExceptionBreaks.NONE else exceptionBreaks.get()
        // No filters in the capabilities gives an empty set; a filter without a name counts as "".
        val available = capabilities["exceptionBreakpointFilters"]
            ?.let { JsonArrays.map(it) { filter -> filter["filter"]?.asString() ?: "" } }?.toSet() ?: emptySet()
        try {
            client.sendRequest("setExceptionBreakpoints", mapOf("filters" to adapter.filterExceptionBreaks(breaks, available)))
        } catch (e: DapException) {
            System.err.println("Debugger: ${adapter.adapter} refused its exception breakpoints: ${e.message}")
        }

        // Plain exception filters do not reach a panic, so the panic is a
        // function breakpoint; its ids are how its stop comes to be called an
        // exception.
        val names = adapter.defaultExceptionBreaks(breaks)
        // With no names, the request still goes out if panic ids exist, to clear those
        // breakpoints.
        if (!isCapabilitySupported("supportsFunctionBreakpoints") ||
            (names.isEmpty() && panicBreakpointIds.isEmpty())
        ) return
        try {
            val response = client.sendRequest(
                "setFunctionBreakpoints",
                mapOf("breakpoints" to names.map { mapOf("name" to it) }),
            )
            val results = response["breakpoints"]?.let { JsonArrays.map(it) { node -> node } } ?: emptyList()
            panicBreakpointIds.clear()
            for (node in results) {
                node["id"]?.let { panicBreakpointIds.add(it.asLong()) }
            }
        } catch (e: DapException) {
            System.err.println("Debugger: ${adapter.adapter} refused its panic breakpoints: ${e.message}")
        }
    }

    /** An event from the adapter. */
    private fun dispatchEvent(event: String, body: JsonNode) {
        // Other events are ignored.
        when (event) {
            "stopped" -> onStopped(body)
            "terminated" -> {
                // The program ended: DAP asks the client to disconnect. Ending the debuggee too is
                // what lets a multi-client Delve server exit with it, after a detach as well.
                runCatching { client.sendRequest("disconnect", mapOf("terminateDebuggee" to true), 3_000) }
                client.close()
            }
            "exited" -> {
                exitCode.set(body["exitCode"]?.asInt())
                client.close()
            }
            "output" -> if (adapter.request == "launch") {
                // Only a launched program's output goes to the run's log.
                val stream = if (body["category"]?.asString() == "stdout") "stdout" else "stderr"
                // Any category but "stdout", including none, is logged as stderr.
                body["output"]?.asString()?.let { context.logSink(stream, it) }
            }
            "thread" -> if (body["reason"]?.asString() == "exited") {
                // The name is dropped so a reused id is looked up again.
                body["threadId"]?.let { threadNames.remove(it.asLong()) }
            }
            "initialized" -> initialized.complete(Unit)
            "breakpoint" -> onBreakpointEvent(body["breakpoint"])
        }
    }

    /** The adapter changed a breakpoint's state; keep its verified mark current. */
    private fun onBreakpointEvent(body: JsonNode?) {
        body ?: return
        val id = body["id"] ?: return
        // Ids not set through syncBreakpoints, such as panic breakpoints, are ignored.
        val key = breakpointKeysById[id.asLong()] ?: return
        if (body["verified"]?.asBoolean() == true) verifiedKeys.add(key) else verifiedKeys.remove(key)
        context.listener.notifyBreakpointsChanged()
    }

    /**
     * A thread stopped: hand the stop to its walk, start a walk for a walk
     * breakpoint, or record the stop so it can be answered for.
     */
    private fun onStopped(body: JsonNode) {
        // A stop without a thread id is pinned on the first listed thread; with no threads it is
        // dropped.
        val threadId = body["threadId"]?.asLong() ?: firstThreadId() ?: return
        // A walked thread's stops belong to its walk and are never recorded here.
        walks[threadId]?.let { walk ->
            walk.submitEvent(body)
            return
        }

        val hitIds = body["hitBreakpointIds"]?.let { JsonArrays.map(it) { node -> node.asLong() } }
            ?: if (body["reason"]?.asString() == "breakpoint") breakpointIdsAtTop(threadId) else emptyList()
        // A walk starts only from an enabled walk breakpoint that does not hold.
        val breakpoint = if (adapter.supportsWalks() && !breakpointsDisabled.get()) {
            // Ids with no key or no current breakpoint drop out.
            hitIds.mapNotNull { breakpointKeysById[it]?.let(breakpoints.get()::get) }
                .find { it.enabled && it.mode == "walk" && !it.hold }
        } else null
        // Read before the resync below, which may give the file's breakpoints new ids.
        val hitReason = stopReason(body["reason"]?.asString(), hitIds)
        // The line asked to run to is not needed any more; take it back out of its file.
        val pending = pendingLine.getAndSet(null)
        // getAndSet means only one stop resyncs the file.
        if (pending != null) lock.withLock { syncBreakpoints(pending.first) }

        if (breakpoint != null) {
            val walk = StepWalker(UUID.randomUUID().toString(), threadId, threadName(threadId), breakpoint, client, context, ::removeWalk)
            walks[threadId] = walk
            walking.set(true)
            // The walk runs in the scope, so this handler does not wait for it.
            scope.launch { walk.walk() }
            return
        }

        // Consumed here, so only the first recorded stop after a pause is taken as one. E.g. a
        // "step" stop with no hit ids becomes "pause".
        val pauseToAnswerFor = pauseRequested.getAndSet(false)
        val reason = hitReason
            .let { if (pauseToAnswerFor && hitIds.isEmpty() && it != "breakpoint") "pause" else it }
        val exceptionText = if (reason == "exception") exceptionText(threadId, body, hitIds) else null
        // E.g. "ab12cd34~7~3": session, thread, stop count.
        val handle = DapPause(
            "$id~$threadId~${stopCounter.incrementAndGet()}",
            threadId,
            threadName(threadId),
            reason,
            exceptionText,

            context.runId,
            client,
            context,
            capabilities,
            adapter.supportsTables(),
        )
        // Read for its effect only, before the handle is published.
        handle.getFrames()
        // When every thread stopped, handles from earlier stops are stale.
        if (body["allThreadsStopped"]?.asBoolean() == true) stoppedThreads.clear()
        stoppedThreads[threadId] = handle
        context.listener.notifyPausesChanged()
    }

    /** For adapters that name no hit ids (debugpy 1.6): the ids set on the top frame's file:line. */
    private fun breakpointIdsAtTop(threadId: Long): List<Long> = try {
        val top = client.sendRequest("stackTrace", mapOf("threadId" to threadId, "levels" to 1))["stackFrames"]?.get(0)
        val key = "${top?.get("source")?.get("path")?.asString()?.let(context::relativeToRoot)}:${top?.get("line")?.asInt()}"
        breakpointKeysById.filterValues { it == key }.keys.toList()
    } catch (e: DapException) {
        emptyList()
    }

    private fun stopWalks() {
        walks.values.forEach { it.stop() }
        // Cancelling only when a walk ran keeps the lazy scope from being created here.
        if (walking.get()) scope.cancel()
    }

    private fun stopReason(reason: String?, hitIds: List<Long>): String = when (reason) {
        "breakpoint", "function breakpoint", "data breakpoint", "instruction breakpoint" ->
            when {
                // A stop on a panic breakpoint is an exception, and one on
                // breakpoints none of which is enabled here is a step.
                hitIds.any { it in panicBreakpointIds } -> "exception"
                // This covers reaching a run-to line: its key maps to no entry in breakpoints, so
                // the stop counts as a step. A watchpoint's id maps to none either, but it is no step.
                reason != "data breakpoint" && hitIds.isNotEmpty() && hitIds.all {
                    breakpointKeysById[it]?.let(breakpoints.get()::get)?.enabled != true
                } -> "step"
                else -> "breakpoint"
            }
        "exception" -> "exception"
        "step" -> "step"
        "goto" -> "step"
        "entry" -> "step"
        else -> "pause"
    }

    /**
     * The message for an exception stop: the adapter's `exceptionInfo` where
     * it has one, else the stop's own text.
     */
    private fun exceptionText(threadId: Long, body: JsonNode, hitIds: List<Long>): String {
        // No exceptionInfo is asked for a panic.
        if (hitIds.any { it in panicBreakpointIds }) {
            return "The program panicked; its message is in the run's log."
        }
        if (isCapabilitySupported("supportsExceptionInfoRequest")) {
            try {
                val response = client.sendRequest("exceptionInfo", mapOf("threadId" to threadId))
                val name = response["exceptionId"]?.asString()?.takeIf { it.isNotBlank() }
                val description = response["description"]?.asString()?.takeIf { it.isNotBlank() }
                // E.g. "ValueError" and "bad" give "ValueError: bad"; a description equal to the
                // name is dropped; both blank falls through to the stop's text.
                listOfNotNull(name, description?.takeIf { it != name })
                    .joinToString(": ").takeIf { it.isNotEmpty() }?.let { return it }
            } catch (e: DapException) {
                // Fall back to the stop's own text.
            }
        }
        val text = body["text"]?.asString()?.takeIf { it.isNotBlank() }
        val description = body["description"]?.asString()?.takeIf { it.isNotBlank() }
        return listOfNotNull(text, description?.takeIf { it != text })
            .joinToString(": ").ifEmpty { "An exception was thrown." }
    }

    private fun threadName(threadId: Long): String {
        threadNames[threadId]?.let { return it }
        fetchThreads()
        return threadNames[threadId] ?: "Thread $threadId"
    }

    private fun firstThreadId(): Long? = fetchThreads().firstOrNull()

    private fun fetchThreads(): List<Long> = try {
        client.sendRequest("threads", emptyMap())["threads"]?.let { JsonArrays.map(it) { node -> recordThreadName(node) } } ?: emptyList()
    } catch (e: DapException) {
        emptyList()
    }

    private fun recordThreadName(node: JsonNode): Long {
        // A thread with no id is recorded under 0.
        val id = node["id"]?.asLong() ?: 0L
        node["name"]?.asString()?.let { threadNames[id] = it }
        return id
    }

    /**
     * Exact match on the whole handle.
     */
    private fun findStopped(id: String): DapPause? = stoppedThreads.values.firstOrNull { it.handlePrefix == id }

    /** The stopped thread whose handle, followed by `~`, starts a reference. */
    private fun findStoppedByPrefix(id: String): DapPause? =
        stoppedThreads.values.firstOrNull { id.startsWith(it.handlePrefix + "~") }

    /**
     * Oldest stop first.
     */
    override fun getPauses(): List<DebugPauseResponse> =
        stoppedThreads.values.sortedWith(ThreadOrderComparator()).map(DapPause::toPauseResponse)

    override fun getBreakpointMessages(): Map<String, String> = emptyMap()

    override fun setBreakpoints(breakpoints: Collection<Breakpoint>) {
        if (closed.get()) return
        // With duplicate keys the last breakpoint wins.
        val normalized = breakpoints.associateBy { it.key }
        lock.withLock {
            // Stored even before configured, so the handshake's first sync picks it up.
            val previous = this.breakpoints.getAndSet(normalized)
            if (!configured.get()) return

            // Resend only the files whose enabled lines changed.
            val touched = (previous.values + normalized.values).map(Breakpoint::file).toSet()
            // Lines and conditions are compared, so a condition change resends too; a disabled
            // breakpoint counts as absent.
            for (file in touched.filter(::isDebuggable)) {
                if (enabledLinesOf(file, previous) != enabledLinesOf(file, normalized)) syncBreakpoints(file)
            }
        }
    }

    /**
     * A copy; later verification changes do not show in it.
     */
    override fun getVerifiedKeys(): Set<String> = verifiedKeys.toSet()

    override fun setBreakpointsDisabled(value: Boolean) {
        lock.withLock {
            // The value is stored even when unchanged sends are skipped, so the handshake applies
            // it.
            if (breakpointsDisabled.getAndSet(value) == value || !configured.get() ||
                closed.get()
            ) return
            syncAllBreakpoints()
        }
    }

    override fun setExceptionBreaks(value: ExceptionBreaks) {
        lock.withLock {
            exceptionBreaks.set(value)
            if (!configured.get() || closed.get()) return
            syncExceptionBreakpoints()
        }
    }

    override fun step(threadKey: String, action: StepAction): Boolean {
        val thread = findStopped(threadKey) ?: return false
        val command = when (action) {
            StepAction.OVER -> "next"; StepAction.INTO -> "stepIn"
            StepAction.OUT -> "stepOut"; StepAction.RESUME -> "continue"
        }

        /**
         * Taken before the request, and forgotten only once the adapter has
         * answered.
         */
        val forgotten = stoppedThreads.values.toList()
        val response = try {
            client.sendRequest(command, mapOf("threadId" to thread.threadId))
        } catch (e: DapException) {
            // 409 for a refused step or resume.
            throw LaunchException(409, "The program could not ${if (action == StepAction.RESUME) "go on" else "step"}: ${e.message}")
        }

        val allThreads = action == StepAction.RESUME &&
            (response["allThreadsContinued"]?.asBoolean() ?: true)
        for (forgottenThread in if (allThreads) forgotten else listOf(thread)) {
            stoppedThreads.remove(forgottenThread.threadId, forgottenThread)
        }
        context.listener.notifyPausesChanged()
        return true
    }

    override fun runToLine(threadKey: String, file: String, line: Int): Boolean {
        if (findStopped(threadKey) == null) return false
        if (!isDebuggable(file)) throw LaunchException(400, "$file is not code this program runs.")
        /**
         * Set the line as a breakpoint and go on, or take it back out if the
         * adapter could not place it.
         */
        lock.withLock {
            pendingLine.set(Pair(file, line))
            syncBreakpoints(file)
            if (!verifiedKeys.contains("$file:$line")) {
                // Taking the line out is the second call a failing ask costs.
                pendingLine.set(null)
                syncBreakpoints(file)
                throw LaunchException(400, "No code of line $line of $file is loaded in the program yet.")
            }
        }
        // Resumes outside the lock; the next stop clears the pending line.
        return step(threadKey, StepAction.RESUME)
    }

    override fun pause() {
        // With no thread, nothing happens. lldb-dap lists no threads while the program runs after
        // its first stop, so a thread seen before stands in.
        val threadId = firstThreadId() ?: threadNames.keys.firstOrNull() ?: return
        // Set before the request, since the stop can arrive before its answer.
        pauseRequested.set(true)
        try {
            client.sendRequest("pause", mapOf("threadId" to threadId))
        } catch (e: DapException) {
            // Cleared so a later unrelated stop is not taken as the pause.
            pauseRequested.set(false)
            throw LaunchException(409, "The program could not be paused: ${e.message}")
        }
    }

    override fun resume() {
        // A copy, since step removes handles. After a resume that continued all threads the
        // rest are gone and return false; a refusal throws and ends the loop.
        stoppedThreads.values.toList().forEach { step(it.handlePrefix, StepAction.RESUME) }
    }

    // ── inspection, delegated to the stopped thread owning the handle ─────

    override fun getVariables(threadKey: String) = findStoppedByPrefix(threadKey)?.loadScopes(threadKey)
    override fun getVariablePage(threadKey: String, start: Int, count: Int) =
        findStoppedByPrefix(threadKey)?.pageVariables(threadKey, start, count)
    override fun evaluate(threadKey: String, expression: String) =
        findStoppedByPrefix(threadKey)?.evaluate(threadKey, expression)
    override fun getTable(threadKey: String, start: Long, rowCount: Int, columnStart: Int, columnCount: Int) =
        findStoppedByPrefix(threadKey)?.readTable(threadKey, start, rowCount, columnStart, columnCount)

    override fun disassemble(threadKey: String, instructionCount: Int) =
        findStoppedByPrefix(threadKey)?.disassemble(threadKey, instructionCount)

    override fun readMemory(threadKey: String, memoryReference: String, length: Int) =
        findStoppedByPrefix(threadKey)?.readMemory(threadKey, memoryReference, length)

    override fun getRegisters(threadKey: String) = findStoppedByPrefix(threadKey)?.loadRegisters(threadKey)

    override fun setWatchpoint(threadKey: String, expression: String, accessType: String) =
        findStoppedByPrefix(threadKey)?.setWatchpoint(threadKey, expression, accessType)

    override fun setValue(threadKey: String, expression: String) =
        findStoppedByPrefix(threadKey)?.setVariableValue(threadKey, expression)

    override suspend fun stepRecording(recordingId: String, action: StepAction): DebugRecordingResponse? = null

    // ── Lifecycle ─────────────────────────────────────────────────────────

    override fun close() {
        // Only the first call closes.
        if (!closed.compareAndSet(false, true)) return
        stopWalks()
        // An attached program runs on without its breakpoints: Delve's multi-client server would
        // keep both its breakpoints and a halted program after the disconnect.
        val runsOn = adapter.request == "attach" && configured.get() && !client.terminated.isDone
        if (runsOn) runCatching {
            breakpointsDisabled.set(true)
            lock.withLock { syncAllBreakpoints() }
            resume()
        }
        stoppedThreads.clear()
        context.listener.notifyPausesChanged()
        // Go's stays connected until it ends, when "terminated" disconnects: Delve's server only
        // exits with a client that ends the program.
        if (runsOn && adapter is GoDebugAdapter) return
        try {
            if (!client.terminated.isDone) {
                // Waits 3 seconds at most. Only a launched program is terminated; an attached one
                // keeps running.
                client.sendRequest("disconnect", mapOf("terminateDebuggee" to (adapter.request == "launch"), "restart" to false), 3_000)
            }
        } catch (e: DapException) {
            // The adapter is closed below either way.
        }
        client.close()
        runCatching { closeable?.close() }
    }

    override suspend fun run() {
        try {
            // runInterruptible lets cancelling the caller interrupt the blocking waits in
            // handshake.
            runInterruptible(Dispatchers.IO) { handshake() }
        } catch (e: DapException) {
            // After close, failures are expected and not reported.
            if (!closed.get()) {
                System.err.println("Debugger: ${adapter.adapter} in run ${context.runId}: ${e.message}")
                // A launched program's failure also goes to the run's log.
                if (adapter.request == "launch") context.logSink("stderr", "${e.message}\n")
            }
        } catch (e: ExecutionException) {
            System.err.println("Debugger: ${adapter.adapter} in run ${context.runId}: ${e.cause?.message}")
        } finally {
            stopWalks()
            stoppedThreads.clear()
            context.listener.notifyPausesChanged()
            client.close()
            runCatching { closeable?.close() }
            // A program that reported no exit code counts as having failed.
            if (adapter.request == "launch") context.onProgramExit(exitCode.get() ?: 1)
        }
    }

    private fun handshake() {
        // Replaced before any sync reads the capabilities.
        capabilities = client.sendRequest("initialize", mapOf(
            "clientID" to "wtfcode",
            "clientName" to "WTFCode",
            "adapterID" to adapter.adapter,
            "locale" to "en",
            "linesStartAt1" to true,
            "columnsStartAt1" to true,
            "pathFormat" to "path",
            "supportsVariableType" to true,
        ))

        // The launch's answer is awaited only once the breakpoints are configured.
        val launched = client.sendRequestAsync(adapter.request, adapter.getLaunchArguments())
        try {
            // The adapter gets 60 seconds to send "initialized".
            initialized.get(60_000, TimeUnit.MILLISECONDS)
        } catch (e: TimeoutException) {
            throw DapException("${adapter.adapter} never said it was ready for breakpoints.")
        } catch (e: ExecutionException) {
            throw DapException(e.cause?.message ?: "${adapter.adapter} went away.")
        }

        // configured is set inside the lock: a setBreakpoints waiting here then sees it and diffs
        // against what this sync sent.
        lock.withLock {
            syncAllBreakpoints()
            configured.set(true)
        }
        if (isCapabilitySupported("supportsConfigurationDoneRequest")) {
            client.sendRequest("configurationDone", emptyMap())
        }
        // The launch answer may follow configurationDone, so it is awaited only now.
        client.awaitResponse(adapter.request, launched, 60_000)
        // Blocks until the adapter ends; run returns only after that.
        client.terminated.get()
    }

    /**
     * Removes only this walk, not a newer one on the same thread.
     */
    private fun removeWalk(walk: StepWalker) { walks.remove(walk.threadId, walk) }

    private companion object {
        /**
         * SupervisorJob keeps one failed walk from cancelling the others.
         */
        fun newScope(session: DapSession) = CoroutineScope(
            SupervisorJob() + Dispatchers.IO + CoroutineName("dap-walks-${session.id}"),
        )

        fun enabledLinesOf(file: String, breakpoints: Map<String, Breakpoint>) =
            breakpoints.values.filter { it.file == file && it.enabled }
                .map { it.line to it.condition }.toSet()
    }
}
