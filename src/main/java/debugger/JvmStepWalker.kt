package debugger

import com.altatix.client.response.DebugFrameResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugStopResponse
import com.altatix.client.response.DebugValueResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.StepAction
import com.sun.jdi.AbsentInformationException
import com.sun.jdi.ClassType
import com.sun.jdi.Location
import com.sun.jdi.Method
import com.sun.jdi.ObjectReference
import com.sun.jdi.StackFrame
import com.sun.jdi.StringReference
import com.sun.jdi.ThreadReference
import com.sun.jdi.event.ExceptionEvent
import com.sun.jdi.event.MethodExitEvent
import com.sun.jdi.event.StepEvent
import com.sun.jdi.request.EventRequest
import com.sun.jdi.request.ExceptionRequest
import com.sun.jdi.request.MethodExitRequest
import com.sun.jdi.request.StepRequest
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

/**
 * One recorded function call, turned into a list of [stops] by single-stepping through it
 * one line at a time.
 */
internal class JvmStepWalker(
    val walkId: String,
    val thread: ThreadReference,
    private val breakpoint: Breakpoint,
    private val context: VmContext,
    private val onFinished: (JvmStepWalker) -> Unit,
) {
    private val requestManager = context.vm.eventRequestManager()
    private val limits = context.debugContext.limits

    /** The session clock's reading when the recording began. */
    private val startMillis = context.debugContext.timeSource()

    private val stops = mutableListOf<DebugStopResponse>()
    private var baseDepth = 0
    private var previousDepth = 0

    @Volatile
    private var stepRequest: StepRequest? = null
    @Volatile
    private var stepOutPending = false

    private var exceptionRequest: ExceptionRequest? = null

    /** The thread's name, read once. */
    private val threadName = thread.name()

    /** A method-exit request is created lazily, the first time its class needs watching. */
    private val methodExitRequests = HashMap<String, MethodExitRequest>()

    /** Methods we were inside when we last stopped, keyed by the stack depth that owned them. */
    private val pendingMethods = HashMap<Int, Method>()

    /** The values a frame's variables had at the previous stop we recorded within it, keyed by frame depth. */
    private val variablesByDepth = HashMap<Int, Map<String, String?>>()

    /** The line we last stopped on while inside a given frame, if any. */
    private val lineByDepth = HashMap<Int, Int>()

    /** Symbol ids by "file:line", resolved once and cached. */
    private val symbolCache = HashMap<String, String?>()

    @Volatile
    private var state = if (breakpoint.hold) "held" else "recording"
    @Volatile
    private var note: String? = null
    @Volatile
    private var recording: DebugRecordingResponse? = null
    private val pendingResume = AtomicReference<CompletableDeferred<DebugRecordingResponse>?>(null)

    /**
     * Starts the walk at [location].
     *
     * Returns false when the recording is held there and the thread must stay suspended;
     * otherwise a step is requested and true is returned.
     */
    fun startAt(location: Location): Boolean {
        // Depth at the breakpoint; any later depth below this means the traced frame has returned.
        baseDepth = thread.frameCount()
        previousDepth = baseDepth

        // Exceptions on the traced thread are recorded as stops too.
        exceptionRequest = requestManager.createExceptionRequest(null, true, true).apply {
            addThreadFilter(thread)
            // Only the traced thread is suspended; other threads keep running.
            setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            enable()
        }

        recordStopAt(location, "line")

        // A held recording leaves the thread suspended at the breakpoint until stepped or
        // released.
        if (state == "held") {
            publishState()
            return false
        }

        requestStep(stepModeFor(0))
        return true
    }

    /** Handles a step of the traced thread.  Returns true when the thread should be resumed. */
    fun onStep(event: StepEvent): Boolean {
        // A stale event from a step request already replaced or deleted is ignored, and the thread
        // is let go.
        if (event.request() != stepRequest) return true
        clearStepRequest()

        val location = event.location()

        if (state == "held") {
            recordStopAt(location, "line")
            // Completes a waiting step call with the new stop, then keeps the thread suspended by
            // returning false.
            return publishState().let {
                pendingResume.getAndSet(null)?.complete(recording!!)
                false
            }
        }

        val depth = thread.frameCount()
        val justReturned = depth < previousDepth
        previousDepth = depth

        // The traced frame has gone: control is back in its caller and we are done.
        if (depth < baseDepth) return finishRecording(null)

        val method = location.method()
        if (method.isSkippableMethod()) return requestStep(StepRequest.STEP_INTO)

        val inUserCode = !method.isSingleLineMethod() && context.resolver.sourceFileOf(location) != null
        if (!inUserCode) return requestStep(StepRequest.STEP_OUT)

        // Reads the top frames down to and including the traced frame: with baseDepth 5 and depth
        // 8 that is 4 frames.
        val frames = thread.frames(0, minOf(depth, depth - baseDepth + 1))
        val userDepth = userFrames(frames, depth)
        // Frames beyond the depth limit are stepped out of unrecorded.
        if (userDepth > limits.depth) return requestStep(StepRequest.STEP_OUT)

        // Back in a frame on the line it was last stopped on: not recorded again.
        val popped = stepOutPending || justReturned
        // A return onto a line already recorded in this frame is skipped, so a call inside a line
        // does not repeat that line.
        val returnedOnThisLine = lineByDepth[depth] == location.lineNumber()
        if (popped && returnedOnThisLine) return requestStep(stepModeFor(userDepth))

        recordStopAt(location, "line")

        // Reaching the stop limit ends the recording and lets the thread run on.
        if (stops.size >= limits.stops) {
            return finishRecording("The walk stopped after ${limits.stops} stops and let the program go on; the rest of this call was not recorded.")
        }

        return requestStep(stepModeFor(userDepth))
    }

    fun onMethodExit(event: MethodExitEvent) {
        val depth = thread.frameCount()
        if (depth < baseDepth) return
        // Exits of every method of a watched class arrive here; only the method recorded at this
        // depth is reported. The exiting frame is still on the stack, so its depth matches the one
        // stored.
        if (pendingMethods[depth] != event.method()) return
        pendingMethods.remove(depth)

        // Void methods have no value, and without VM support for return values none is shown.
        val returnValue = if (event.method().returnTypeName() == "void") null
        else if (context.vm.canGetMethodReturnValues()) context.formatter.describe(event.returnValue())
        else null

        recordStopAt(event.location(), "return", returnValue)
    }

    /** Records an exception thrown in user code on the traced thread. */
    fun onException(event: ExceptionEvent) {
        val location = event.location()
        if (context.resolver.sourceFileOf(location) == null) return

        // Thrown below the traced frame while the recording is not held: not recorded.
        if (thread.frameCount() < baseDepth && state != "held") return

        recordStopAt(location, "exception", exception = describeException(event.exception()))
    }

    // -- driving a held recording ------------------------------------------------

    /**
     * Steps a held recording with [action] and waits, up to the hand-step limit,
     * for the next stop.
     */
    suspend fun step(action: StepAction): DebugRecordingResponse {
        // Stepping needs a held recording with no step call still waiting.
        if (state != "held" || pendingResume.get() != null) {
            throw LaunchException(409, "That recording is not paused on a line now.")
        }

        if (action == StepAction.RESUME) {
            release()
            return recording!!
        }

        // The deferred is set before the thread resumes, so the step event cannot arrive before
        // onStep can find it.
        val stopped = CompletableDeferred<DebugRecordingResponse>()
        pendingResume.set(stopped)
        clearStepRequest()
        requestStep(
            when (action) {
                StepAction.INTO -> StepRequest.STEP_INTO
                StepAction.OUT -> StepRequest.STEP_OUT
                else -> StepRequest.STEP_OVER
            },
        )
        thread.resume()

        // On timeout the deferred stays in pendingResume, so further step calls are refused with
        // 409 until the next step event completes it.
        return withTimeoutOrNull(limits.handStepMs) { stopped.await() } ?: run {
            // No stop came in time: answer with the recording as it stands.
            return recording!!
        }
    }

    /** Called when the program ended or was let go of. */
    fun onDetached() {
        if (state == "recording") finishRecording("The program ended, or was let go of, before this call returned.")
        else release()
    }

    /** Stops following the call and turns the program loose again. */
    fun release() {
        // Only a held recording can be released; in any other state this does nothing.
        if (state != "held") return
        clearRequests()
        state = "released"
        publishState()
        // A waiting step call gets the final recording before the session is handed back.
        pendingResume.getAndSet(null)?.complete(recording!!)
        onFinished(this)
        // Resuming may fail once the program is gone; that is ignored.
        try {
            thread.resume()
        } catch (_: Exception) {
        }
    }

    private fun finishRecording(reason: String?): Boolean {
        clearRequests()
        // A null reason keeps any note already set.
        note = reason ?: note
        state = "recorded"
        publishState()
        onFinished(this)
        // True tells the caller to resume the thread.
        return true
    }

    // -- requests ----------------------------------------------------------------

    private fun requestStep(mode: Int): Boolean {
        // JDI allows only one pending step request per thread, so any earlier one is deleted
        // before a new one is created.
        clearStepRequest()
        stepRequest = requestManager.createStepRequest(thread, StepRequest.STEP_LINE, mode).apply {
            EXCLUDED_CLASSES.forEach { addClassExclusionFilter(it) }
            setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            enable()
        }
        // Marks the next stop as coming from a step out, which counts as a return.
        stepOutPending = mode == StepRequest.STEP_OUT
        return true
    }

    private fun clearStepRequest() {
        stepRequest?.let { requestManager.deleteEventRequest(it) }
        stepRequest = null
    }

    /**
     * Deletion errors are ignored, and the exit map is cleared even when one fails.
     */
    private fun clearRequests() {
        try {
            clearStepRequest()
            exceptionRequest?.let { requestManager.deleteEventRequest(it) }
            methodExitRequests.values.forEach { requestManager.deleteEventRequest(it) }
        } catch (_: Exception) {
        }
        methodExitRequests.clear()
    }

    /**
     * With a depth limit of 3, frames 0 to 2 step into calls and frame 3 steps over them.
     */
    private fun stepModeFor(userDepth: Int): Int =
        if (userDepth < limits.depth) StepRequest.STEP_INTO else StepRequest.STEP_OVER

    /** Frames above the breakpoint's which we can read lines for. */
    private fun userFrames(frames: List<StackFrame>, depth: Int): Int {
        val deep = depth - baseDepth
        // Zero or negative means the traced frame itself or below it; no frames are counted.
        if (deep <= 0) return 0
        return frames.take(deep).count {
            context.resolver.sourceFileOf(it.location()) != null
        }
    }

    // -- recording ---------------------------------------------------------------

    private fun recordStopAt(location: Location, reason: String, returnValue: String? = null, exception: String? = null) {
        val depth = thread.frameCount()
        // Takes the frames down to the traced frame plus its caller; below the traced frame this
        // is 2 frames, and never more than the stack holds.
        val frames = thread.frames(0, minOf(depth, maxOf(0, depth - baseDepth) + 2))
        val line = location.lineNumber()
        val file = context.resolver.sourceFileOf(location)

        // Values recorded in frames we have since left are no longer to be compared against.
        variablesByDepth.keys.removeAll { it > depth }
        lineByDepth.keys.removeAll { it > depth }

        val variables = captureVariables(frames.first(), depth)

        if (reason == "line") {
            // Only line stops update the frame's last line and its exit watch; return and
            // exception stops leave them alone.
            lineByDepth[depth] = line
            trackMethodExit(location.method(), depth)
        }

        stops += DebugStopResponse(
            index = stops.size,
            file = file,
            line = line,
            function = qualifiedName(location.method()),
            symbolId = file?.let { symbolCache.getOrPut("$it:$line") { context.debugContext.symbols.symbolAt(it, line) } },
            depth = userFrames(frames, depth),
            kind = reason,
            valueChanges = variables,
            returnValue = returnValue,
            exception = exception,
            stack = frames.map {
                val frameLocation = it.location()
                DebugFrameResponse(
                    function = qualifiedName(frameLocation.method()),
                    sourceFile = context.resolver.sourceFileOf(frameLocation),
                    line = frameLocation.lineNumber(),
                )
            },
            sessionName = threadName,
            recordingCapturedAtMs = context.debugContext.timeSource() - startMillis,
        )
    }

    /** Remembers [method] as the one running at [depth] and watches its class for method exits. */
    private fun trackMethodExit(method: Method, depth: Int) {
        pendingMethods[depth] = method

        val type = method.declaringType()
        val className = type.name()
        // One exit request per class; later methods of the same class reuse it.
        if (methodExitRequests[className] != null) return

        methodExitRequests[className] = requestManager.createMethodExitRequest().apply {
            addThreadFilter(thread)
            addClassFilter(type)
            setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD)
            enable()
        }
    }

    private fun captureVariables(frame: StackFrame, depth: Int): List<DebugValueResponse> {
        val variables = try {
            frame.visibleVariables().filter { !it.name().startsWith("\$i\$") }
        } catch (_: AbsentInformationException) {
            // Only the first note is kept.
            note = note ?: "This code was compiled without its variables' names, so only `this` is shown. Compile with -g to see them."
            emptyList()
        }

        val values = frame.getValues(variables)
        val named = variables.map { Triple(it.name(), it.typeName().substringAfterLast('.'), context.formatter.describe(values[it])) }
        val self = frame.thisObject()?.let {
            listOf(Triple("this", context.formatter.typeName(it.referenceType()), context.formatter.describe(it)))
        }.orEmpty()

        val current = named + self
        val previous = variablesByDepth[depth]
        variablesByDepth[depth] = current.associate { it.first to it.third }

        // A name missing from the previous stop compares as null, so it is marked changed unless
        // its value is null too. On the first stop in a frame nothing is changed.
        return current.map { (name, type, value) ->
            DebugValueResponse(name, type, value, changed = previous != null && previous[name] != value)
        }
    }

    private fun describeException(exception: ObjectReference): String {
        val type = context.formatter.typeName(exception.referenceType())
        val message = try {
            // detailMessage is declared on java.lang.Throwable, so the superclasses are walked
            // until it is found; if it cannot be read, only the type is given.
            var field = exception.referenceType().fieldByName("detailMessage")
            var declaringType = exception.referenceType()
            while (field == null && declaringType is ClassType) {
                declaringType = declaringType.superclass() ?: break
                field = declaringType.fieldByName("detailMessage")
            }
            (field?.let { exception.getValue(it) } as? StringReference)?.value()
        } catch (_: Exception) {
            null
        }
        return if (message != null) "$type: $message" else type
    }

    // -- what a frontend sees ----------------------------------------------------

    private fun publishState() {
        // With no stops yet, the function is empty and the symbol id null.
        val entry = stops.firstOrNull()
        // stops is copied, so later stops do not change a published recording.
        recording = DebugRecordingResponse(
            id = walkId,
            runId = context.debugContext.runId,
            file = breakpoint.file,
            line = breakpoint.line,
            function = entry?.function.orEmpty(),
            symbolId = entry?.symbolId,
            thread = threadName,
            state = state,
            stops = stops.toList(),
            note = note,
            startedAt = startMillis,
        )
        context.debugContext.listener.onRecordingUpdate(recording!!)
    }

    private fun qualifiedName(method: Method) = "${context.formatter.typeName(method.declaringType())}.${method.name()}"

    private fun Method.isSkippableMethod(): Boolean {
        // Synthetic and bridge methods are stepped through, except lambda bodies, which are user
        // code.
        if (isSynthetic || isBridge) return !name().contains("\$lambda")
        return false
    }

    /**
     * True for accessors, constructors, component and common object methods whose
     * [allLineLocations] span at most one line.
     */
    private fun Method.isSingleLineMethod(): Boolean {
        val methodName = name()
        val commonName = methodName.matches(GETTER_PATTERN) ||
            methodName == "<init>" ||
            methodName in OBJECT_METHODS ||
            methodName.matches(COMPONENT_PATTERN)
        if (!commonName) return false

        // A method whose lines cannot be read counts as single-line and is stepped out of.
        return try {
            allLineLocations().map { it.lineNumber() }.distinct().size <= 1
        } catch (_: AbsentInformationException) {
            true
        } catch (_: InternalError) {
            true
        }
    }

    private companion object {
        // Everything a step must not follow into.
        private val EXCLUDED_CLASSES = listOf(
            "java.*", "javax.*", "jdk.*", "sun.*", "com.sun.*",
            "kotlin.*", "kotlinx.*",
        )

        private val GETTER_PATTERN = Regex("(get|is|set)[A-Z].*")
        private val COMPONENT_PATTERN = Regex("component\\d+")
        private val OBJECT_METHODS = setOf("copy", "equals", "hashCode", "toString")
    }
}
