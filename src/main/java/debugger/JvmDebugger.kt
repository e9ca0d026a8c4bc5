package debugger

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.jvm.JvmPause
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ClassNotPreparedException
import com.sun.jdi.IncompatibleThreadStateException
import com.sun.jdi.Location
import com.sun.jdi.ObjectReference
import com.sun.jdi.ReferenceType
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.VMDisconnectedException
import com.sun.jdi.VirtualMachine
import com.sun.jdi.event.BreakpointEvent
import com.sun.jdi.event.ClassPrepareEvent
import com.sun.jdi.event.Event
import com.sun.jdi.event.ExceptionEvent
import com.sun.jdi.event.MethodExitEvent
import com.sun.jdi.event.StepEvent
import com.sun.jdi.event.VMDisconnectEvent
import com.sun.jdi.request.BreakpointRequest
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.ExceptionRequest
import com.sun.jdi.request.StepRequest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * A session with a JVM attached over JDWP: line breakpoints (also in classes loaded later),
 * conditions, exception breaks, one pause per stopped thread, stepping, run to line, evaluation,
 * and the walk recordings of breakpoints in mode `walk`.
 *
 * Every request suspends only the thread it stops; the other threads run on.
 */
internal class JvmDebugger(
    private val vm: VirtualMachine,
    private val context: DebugContext,
) : DebugSession {
    /** Eight characters of a random UUID; it starts every pause id, and so every reference. */
    override val id: String = UUID.randomUUID().toString().take(8)

    private val tools = VmContext(vm, context, SourcePathResolver(context.workspace), ValueFormatter(context.limits))
    private val requests = vm.eventRequestManager()
    private val lock = ReentrantLock()
    private val closed = AtomicBoolean(false)

    /** The stopped threads, by thread id. */
    private val pauses = ConcurrentHashMap<Long, JvmPause>()

    /** Numbers the pause ids within this session. */
    private val pauseCounter = AtomicInteger()

    /** The enabled breakpoints, by key; read at every hit, so a changed condition or mode applies at once. */
    @Volatile
    private var breakpoints: Map<String, Breakpoint> = emptyMap()

    /** The JDI requests set for each breakpoint key; an empty list means no code was found for it yet. */
    private val lineRequests = ConcurrentHashMap<String, List<BreakpointRequest>>()

    /** The requests of a run to line, by thread; they go at that thread's next stop. */
    private val runToRequests = ConcurrentHashMap<Long, List<BreakpointRequest>>()

    /** Walks (recordings), by the id of the thread they follow. */
    private val walks = ConcurrentHashMap<Long, JvmStepWalker>()

    @Volatile
    private var exceptionBreaks = ExceptionBreaks.NONE
    private var exceptionRequest: ExceptionRequest? = null

    /** True while breakpoints are off: hits, walks and exception breaks let the thread go. */
    @Volatile
    private var breakpointsOff = false

    init {
        // Every class the program loads later is checked for breakpoints before its code runs.
        requests.createClassPrepareRequest().apply {
            EXCLUDED_CLASSES.forEach { addClassExclusionFilter(it) }
            setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            enable()
        }
    }

    // -- the loop ------------------------------------------------------------------

    /** Reads the VM's events until it disconnects, then closes the session. */
    override suspend fun run() {
        try {
            runInterruptible(Dispatchers.IO) { readEvents() }
        } finally {
            close()
        }
    }

    private fun readEvents() {
        val queue = vm.eventQueue()
        try {
            while (true) {
                val events = queue.remove()
                var resume = true
                for (event in events) {
                    if (event is VMDisconnectEvent) return
                    // A failure reading one event (a thread that died, an object collected) must
                    // not end the session; the thread is let go.
                    val letGo = try {
                        handle(event)
                    } catch (e: VMDisconnectedException) {
                        throw e
                    } catch (_: Exception) {
                        true
                    }
                    if (!letGo) resume = false
                }
                // A thread that stopped stays suspended until it is stepped or resumed.
                if (resume) events.resume()
            }
        } catch (_: VMDisconnectedException) {
            // The program ended or the connection was closed.
        }
    }

    /** Handles one event; true lets its thread go on. */
    private fun handle(event: Event): Boolean = when (event) {
        is ClassPrepareEvent -> {
            lock.withLock {
                if (applyBreakpoints(event.referenceType(), breakpoints.values)) context.listener.notifyBreakpointsChanged()
            }
            true
        }

        is BreakpointEvent -> onBreakpoint(event)
        // A walked thread's steps belong to its walk.
        is StepEvent -> walks[event.thread().uniqueID()]?.onStep(event) ?: run {
            requests.deleteEventRequest(event.request())
            stop(event.thread(), "step", null)
        }

        is MethodExitEvent -> {
            walks[event.thread().uniqueID()]?.onMethodExit(event)
            true
        }

        is ExceptionEvent -> onException(event)
        else -> true
    }

    private fun onBreakpoint(event: BreakpointEvent): Boolean {
        val thread = event.thread()
        val key = event.request().getProperty(KEY)
        if (key == RUN_TO) return stop(thread, "step", null)
        val breakpoint = breakpoints[key] ?: return true
        // A walked thread is recorded, never stopped, and a breakpoint inside the walk starts no
        // second one.
        if (breakpointsOff || walks.containsKey(thread.uniqueID())) return true

        var message: String? = null
        val condition = breakpoint.condition
        if (!condition.isNullOrBlank()) {
            // The condition is read in the language of the file the thread stopped in. When it
            // cannot be evaluated the thread stops, and the pause tells why.
            try {
                val frameLanguage = newPause(thread, "breakpoint", null).frameLanguage(0)
                val expr = ExpressionEvaluator.parse(frameLanguage ?: "java", condition)
                if (!JvmEvaluator(vm, thread, 0).evaluateBoolean(expr)) return true
            } catch (e: DebugException) {
                message = "The condition `$condition` could not be evaluated: ${e.message}"
            }
        }

        if (breakpoint.mode == Breakpoint.WALK && message == null) {
            val walk = JvmStepWalker(UUID.randomUUID().toString(), thread, breakpoint, tools) {
                walks.remove(it.thread.uniqueID(), it)
            }
            walks[thread.uniqueID()] = walk
            // False when the recording is held at the breakpoint: the thread stays suspended.
            return walk.startAt(event.location())
        }
        return stop(thread, "breakpoint", message)
    }

    private fun onException(event: ExceptionEvent): Boolean {
        val thread = event.thread()
        // Requests other than the session's own are a walk's.
        if (event.request() != exceptionRequest) {
            walks[thread.uniqueID()]?.onException(event)
            return true
        }
        if (breakpointsOff || walks.containsKey(thread.uniqueID())) return true
        // A caught exception that is neither thrown nor caught in the project's code is the
        // libraries' own affair (class loading throws and catches many).
        val catchLocation = event.catchLocation()
        if (catchLocation != null && listOf(event.location(), catchLocation).none { tools.resolver.sourceFileOf(it) != null }) {
            return true
        }
        return stop(thread, "exception", describeException(event.exception()))
    }

    /** "Type: message", the message read from Throwable's field. */
    private fun describeException(exception: ObjectReference): String {
        val name = tools.formatter.typeName(exception.referenceType())
        val field = exception.referenceType().fieldByName("detailMessage")
        val message = (field?.let { exception.getValue(it) } as? StringReference)?.value()
        return if (message != null) "$name: $message" else name
    }

    // -- pauses --------------------------------------------------------------------

    private fun newPause(thread: ThreadReference, reason: String, message: String?) =
        JvmPause("$id~${pauseCounter.incrementAndGet()}", thread, reason, message, context.runId, tools)

    /**
     * Records [thread] as stopped, once, and drops what was waiting for its next stop (a step
     * or a run to line). Always false: the thread stays suspended.
     */
    private fun stop(thread: ThreadReference, reason: String, message: String?): Boolean {
        val threadId = thread.uniqueID()
        runToRequests.remove(threadId)?.let { requests.deleteEventRequests(it) }
        requests.deleteEventRequests(requests.stepRequests().filter { it.thread() == thread })
        if (pauses.putIfAbsent(threadId, newPause(thread, reason, message)) == null) {
            context.listener.notifyPausesChanged()
        }
        return false
    }

    /** Forgets [pause], lets the VM collect its values, and resumes its thread. */
    private fun release(pause: JvmPause) {
        if (!pauses.remove(pause.thread.uniqueID(), pause)) return
        pause.releaseAll()
        // A thread both stopped by an event and suspended by pause() holds two suspensions.
        runCatching { repeat(pause.thread.suspendCount()) { pause.thread.resume() } }
        context.listener.notifyPausesChanged()
    }

    private fun pauseById(pauseId: String): JvmPause? = pauses.values.firstOrNull { it.id == pauseId }

    /** The pause whose id starts [reference] (a frame, value or slot id). */
    private fun pauseFor(reference: String): JvmPause? =
        pauses.values.firstOrNull { reference.startsWith("${it.id}~") }

    override fun getPauses(): List<DebugPauseResponse> =
        pauses.values.sortedBy { it.id.substringAfterLast('~').toInt() }.map { it.toPauseResponse() }

    override fun getBreakpointMessages(): Map<String, String> = emptyMap()

    // -- breakpoints ---------------------------------------------------------------

    override fun setBreakpoints(breakpoints: Collection<Breakpoint>) {
        if (closed.get()) return
        // With duplicate keys the last breakpoint wins; a disabled breakpoint counts as absent.
        val next = breakpoints.filter { it.enabled }.associateBy { it.key }
        lock.withLock {
            val previous = this.breakpoints
            this.breakpoints = next
            for (key in previous.keys - next.keys) lineRequests.remove(key)?.let { requests.deleteEventRequests(it) }
            val added = next.values.filter { it.key !in previous }
            added.forEach { lineRequests.putIfAbsent(it.key, emptyList()) }
            // Classes loaded already get the new lines now; later ones when they are prepared.
            if (added.isNotEmpty()) vm.allClasses().forEach { applyBreakpoints(it, added) }
        }
        context.listener.notifyBreakpointsChanged()
    }

    /** Sets those of [candidates] that lie in [type]'s source file; true when any was set. */
    private fun applyBreakpoints(type: ReferenceType, candidates: Collection<Breakpoint>): Boolean {
        var set = false
        for (breakpoint in candidates.filter { isInFile(type, it.file) }) {
            val created = locationsAt(type, breakpoint.line).map { location ->
                requests.createBreakpointRequest(location).apply {
                    putProperty(KEY, breakpoint.key)
                    setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                    enable()
                }
            }
            if (created.isEmpty()) continue
            lineRequests[breakpoint.key] = lineRequests[breakpoint.key].orEmpty() + created
            set = true
        }
        return set
    }

    /** The bare file name is compared first: it is cached by JDI, while the path is resolved. */
    private fun isInFile(type: ReferenceType, file: String): Boolean =
        tools.resolver.sourceNameOf(type) == file.substringAfterLast('/') && tools.resolver.sourceFileOf(type) == file

    /** The first location of each method of [type] at [line]; none when the class has no line table yet. */
    private fun locationsAt(type: ReferenceType, line: Int): List<Location> =
        try {
            type.locationsOfLine(line).groupBy { it.method() }.values.map { all -> all.minBy { it.codeIndex() } }
        } catch (_: AbsentInformationException) {
            emptyList()
        } catch (_: ClassNotPreparedException) {
            emptyList()
        }

    /** The keys (`file:line`) of the breakpoints set on code of a loaded class. */
    override fun getVerifiedKeys(): Set<String> = lineRequests.filterValues { it.isNotEmpty() }.keys.toSet()

    /** True turns breakpoints off: hits, walks and exception breaks let the thread go on. */
    override fun setBreakpointsDisabled(disabled: Boolean) {
        breakpointsOff = disabled
        applyExceptionBreaks()
    }

    override fun setExceptionBreaks(config: ExceptionBreaks) {
        exceptionBreaks = config
        applyExceptionBreaks()
    }

    private fun applyExceptionBreaks() {
        if (closed.get()) return
        lock.withLock {
            exceptionRequest?.let { requests.deleteEventRequest(it) }
            val breaks = if (breakpointsOff) ExceptionBreaks.NONE else exceptionBreaks
            exceptionRequest = if (!breaks.any) null else {
                requests.createExceptionRequest(null, breaks.caught, breaks.uncaught).apply {
                    setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                    enable()
                }
            }
        }
    }

    // -- going on ------------------------------------------------------------------

    /** Steps or resumes the thread of [pauseId]; false if no such pause is current. */
    override fun step(pauseId: String, action: StepAction): Boolean {
        val pause = pauseById(pauseId) ?: return false
        if (action != StepAction.RESUME) {
            val depth = when (action) {
                StepAction.INTO -> StepRequest.STEP_INTO
                StepAction.OUT -> StepRequest.STEP_OUT
                else -> StepRequest.STEP_OVER
            }
            requests.createStepRequest(pause.thread, StepRequest.STEP_LINE, depth).apply {
                EXCLUDED_CLASSES.forEach { addClassExclusionFilter(it) }
                addCountFilter(1)
                setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                enable()
            }
        }
        release(pause)
        return true
    }

    /** Lets the thread of [pauseId] run until it reaches [file]:[line] (or stops elsewhere first). */
    override fun runToLine(pauseId: String, file: String, line: Int): Boolean {
        val pause = pauseById(pauseId) ?: return false
        val locations = vm.allClasses().filter { isInFile(it, file) }.flatMap { locationsAt(it, line) }
        if (locations.isEmpty()) throw LaunchException(400, "No code of line $line of $file is loaded in the program yet.")
        runToRequests[pause.thread.uniqueID()] = locations.map { location ->
            requests.createBreakpointRequest(location).apply {
                putProperty(KEY, RUN_TO)
                addThreadFilter(pause.thread)
                setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
                enable()
            }
        }
        release(pause)
        return true
    }

    override fun resume() {
        pauses.values.toList().forEach { release(it) }
    }

    /**
     * Stops every running thread that has a frame in the project's code (and the thread named
     * "main"); the JVM's own threads are resumed at once.
     */
    override fun pause() {
        if (closed.get()) return
        for (thread in vm.allThreads()) {
            if (pauses.containsKey(thread.uniqueID()) || walks.containsKey(thread.uniqueID())) continue
            thread.suspend()
            val ours = runCatching {
                thread.name() == "main" || thread.frames().any { tools.resolver.sourceFileOf(it.location()) != null }
            }.getOrDefault(false)
            if (ours) stop(thread, "pause", null) else thread.resume()
        }
    }

    /** Steps the held recording [recordingId]; null when this session has no such recording. */
    override suspend fun stepRecording(recordingId: String, action: StepAction): DebugRecordingResponse? =
        walks.values.firstOrNull { it.walkId == recordingId }?.step(action)

    // -- inspection ----------------------------------------------------------------

    /** A frame's variables, or all children of a value; null once the stop is over. */
    override fun getVariables(frameId: String): DebugVariablesResponse? {
        val pause = pauseFor(frameId) ?: return null
        return whileStopped {
            pause.parseFrameIndex(frameId)?.let { pause.listVariables(it) }
                ?: pause.listChildren(frameId, 0, Int.MAX_VALUE)
        }
    }

    override fun getVariablePage(frameId: String, start: Int, count: Int): DebugVariablesResponse? =
        pauseFor(frameId)?.let { pause -> whileStopped { pause.listChildren(frameId, start, count) } }

    /** Evaluates [expression] in the frame [frameId], in the frame's language. */
    override fun evaluate(frameId: String, expression: String): DebugEvaluationResponse? {
        val pause = pauseFor(frameId) ?: return null
        val frameIndex = pause.parseFrameIndex(frameId) ?: return null
        return try {
            val value = evaluateOn(pause, frameIndex, expression)
            // Evaluated results carry no slot, so they can't be assigned to.
            DebugEvaluationResponse(result = pause.toVariableResponse(expression, value))
        } catch (e: DebugException) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    /** Gives the variable behind the slot id [slotId] the value of [expression]. */
    override fun setValue(slotId: String, expression: String): DebugEvaluationResponse? {
        val pause = pauseFor(slotId) ?: return null
        return try {
            pause.setVariableValue(slotId) { frameIndex, typeName ->
                JvmEvaluator(vm, pause.thread, frameIndex).coerce(evaluateOn(pause, frameIndex, expression), typeName)
            }
        } catch (e: DebugException) {
            DebugEvaluationResponse(error = e.message)
        }
    }

    private fun evaluateOn(pause: JvmPause, frameIndex: Int, expression: String) =
        JvmEvaluator(vm, pause.thread, frameIndex)
            .evaluate(ExpressionEvaluator.parse(pause.frameLanguage(frameIndex) ?: "java", expression))

    /** Null when the thread went on meanwhile or the frame is gone. */
    private fun <T> whileStopped(read: () -> T): T? =
        try {
            read()
        } catch (_: IncompatibleThreadStateException) {
            null
        } catch (_: IndexOutOfBoundsException) {
            null
        }

    // -- lifecycle -----------------------------------------------------------------

    /** Ends the walks, forgets the pauses, and lets go of the VM, which resumes its threads. */
    override fun close() {
        // Only the first call does the work.
        if (!closed.compareAndSet(false, true)) return
        walks.values.toList().forEach { runCatching { it.onDetached() } }
        pauses.values.forEach { it.releaseAll() }
        pauses.clear()
        context.listener.notifyPausesChanged()
        runCatching { vm.dispose() }
    }

    private companion object {
        /** The request property holding a breakpoint's key. */
        const val KEY = "key"

        /** The key of a run to line's requests. */
        const val RUN_TO = "~runTo"

        /** Library code no breakpoint, step or prepared-class check goes into. */
        val EXCLUDED_CLASSES = listOf("java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*", "kotlin.*", "kotlinx.*")
    }
}
