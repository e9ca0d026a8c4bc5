/*
 * Attaches debugger runtimes to runs of the open folder and keeps their breakpoints, stops and
 * recordings. A hook registered with the run registry decides which runs get debugged and rewrites
 * their launch command and environment from each runtime's switch plan. Its RunAttachment reads
 * the run's output for announced adapter addresses and feeds them to attach, which registers each
 * adapter and pushes the current settings to it. Breakpoints live per folder in a state flow,
 * loaded lazily from the store and pushed to that folder's adapters under breakpointLock. Detach
 * and closeStops mark the run in stoppingRuns under the same lock, so an adapter is either
 * registered and closed there or refused in attach. Recordings are saved through a queue drained
 * by one job that close() waits for before cancelling the scope.
 */
package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.BreakpointResponse
import com.altatix.client.response.DebugDisassemblyResponse
import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugMemoryResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugProcessEntryResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.client.response.DebugTableResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.client.response.DebugWatchpointResponse
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.runtime.Announcement
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Debug sessions over the runs of [runner]: attaches runtime adapters to runs started for
 * debugging and keeps the breakpoints, stops and recordings of the open folder.
 */
class DebugSessionManager(
    private val runner: RunRegistry,
    private val projectRoot: () -> Path?,
    private val rootLister: suspend () -> List<String>,
    private val symbols: SymbolResolver = SymbolResolver.EMPTY,
    private val launchers: List<RuntimeBinding> = listOf(RuntimeBinding(JdwpRuntime(), SocketAttacher())),
    private val breakpointStore: BreakpointStore = BreakpointStore.EMPTY,
    private val recordings: RecordingStore = RecordingStore.EMPTY,
    internal val limits: DebugLimits = DebugLimits(),
    private val environment: Map<String, String> = System.getenv(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : DebuggerClient {

    // A SupervisorJob keeps a failing child, such as one watcher or one pause follower, from
    // cancelling the others; close() cancels the whole scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // One entry per run, newest first; openSession and attach both cap the list at limits.sessions
    // and drop entries from its end.
    private val sessions = MutableStateFlow<List<DebugSessionResponse>>(emptyList())
    override fun observeSessions(): StateFlow<List<DebugSessionResponse>> = sessions.asStateFlow()

    /** Breakpoints by project folder, then by their `file:line` key. */
    private val breakpointsByProject = MutableStateFlow<Map<String, Map<String, Breakpoint>>>(emptyMap())
    // Serializes breakpoint edits with the pushes that follow them, and pairs attach's
    // registration with the stoppingRuns marking in detach and closeStops.
    private val breakpointLock = Mutex()

    /** Attached adapters, mapped to the project folder they debug. */
    internal val stopFiles = ConcurrentHashMap<DebugSession, String>()

    /** Attached adapters, mapped to the id of their run. */
    internal val stopRuns = ConcurrentHashMap<DebugSession, String>()

    /** Run ids, mapped to the project folder of the run. */
    internal val runProjects = ConcurrentHashMap<String, String>()

    /** Runs that stopped being debugged: adapters that come for them later are closed. */
    private val stoppingRuns: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()
    // Unlimited capacity, so sends neither suspend nor fail for lack of room until close() closes
    // it; the saving job drains it.
    internal val recordingQueue = Channel<Pair<String, DebugRecordingResponse>>(Channel.UNLIMITED)
    // Read here only as an input to the combine in observeBreakpoints: any new value makes the
    // breakpoint list be computed again.
    internal val breakpointChanges = MutableStateFlow(0L)
    internal val recordingList = MutableStateFlow<List<DebugRecordingResponse>>(emptyList())
    // Holds up to 64 events for a slow collector, then drops the oldest, so emitters never
    // suspend.
    internal val recordingEvents = MutableSharedFlow<DebugRecordingResponse>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    private val lineResolver = LineResolver(projectRoot, symbols)

    // The whole list is rebuilt whenever the breakpoint map, the change counter or the recordings
    // change. Equal consecutive lists are dropped, and the work runs on IO because
    // breakpointResponses may load from breakpointStore.
    override fun observeBreakpoints(): Flow<List<BreakpointResponse>> =
        combine(breakpointsByProject, breakpointChanges, recordingList) { _, _, _ -> breakpointResponses() }
            .distinctUntilChanged()
            .flowOn(Dispatchers.IO)

    override fun observeRecordings(): Flow<DebugRecordingResponse> = recordingEvents.asSharedFlow()

    // Internal and writable so other classes of the package can publish stops; callers get the
    // read-only view.
    internal val pausesState = MutableStateFlow<List<DebugPauseResponse>>(emptyList())
    private val pauses: StateFlow<List<DebugPauseResponse>> = pausesState.asStateFlow()
    override fun observePauses(): StateFlow<List<DebugPauseResponse>> = pauses

    // Set by setPauseOnStart; attach hands the current value to each new adapter.
    private val breakpointsDisabled = AtomicBoolean(false)
    // Replaced by setExceptionBreaks; attach hands the current value to each new adapter.
    private val exceptionBreaks = AtomicReference(ExceptionBreaks.NONE)

    /** Signals that the open stops changed. */
    private val refreshEvents = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // The buffer of one with DROP_OLDEST folds a burst of requestRefresh calls into at most one
    // pending refresh. Because collect handles one value after another, refreshes never overlap.
    init {
        scope.launch(Dispatchers.IO) {
            refreshEvents.collect { pauseTracker.refresh() }
        }
    }

    // Given the manager itself. attach starts a follow for each registered adapter, and detach
    // calls refresh directly.
    private val pauseTracker = PauseTracker(this)

    /** Configurations started by [openSession]: their next run attaches the debugger. */
    private val pendingRuns: MutableSet<String> = ConcurrentHashMap.newKeySet()

    // The registry consults this hook when a run starts; a null recorder leaves the run as
    // configured.
    private val runHook = object : RunHook {
        override val isActive: Boolean = true

        override fun recorderFor(configuration: RunConfigurationResponse, run: RunResponse): ActivationRecorder? {
            // remove is always evaluated first, so it consumes a pending openSession request even
            // if a later check returns null. The attachDebugger flag is only checked when no
            // request was pending.
            if (!pendingRuns.remove(configuration.id) && !configuration.definition.attachDebugger) {
                return null
            }
            // Only runs whose configuration root is the open folder are debugged. sameFile
            // compares real paths, so symlinked roots still match.
            val project = projectRoot() ?: return null
            if (!sameFile(project, Path.of(configuration.root))) {
                return null
            }
            // cwd is resolved against the configuration root; a cwd that cannot be turned into a
            // path falls back to the project folder.
            val workingDir = runCatching {
                Path.of(configuration.root).resolve(configuration.definition.cwd).normalize()
            }.getOrElse { project }
            // Every binding gets a plan, even one that will not speak, because each plan's env and
            // error still count.
            val plans = launchers.map { it.runtime.createSwitchPlan(configuration.definition, environment, project, workingDir) }
            // The first runtime whose plan opens a socket speaks for the run.
            val speaking = launchers.zip(plans).firstOrNull { it.second.socket != null }
            // On duplicate keys the later plan wins, since map + overwrites.
            val merged = plans.fold(emptyMap<String, String>()) { env, plan -> env + plan.env }
            // The launch command is the speaking plan's if it has one, else the first plan's that
            // has one, else the configuration's own.
            val launch = speaking?.second?.launch
                ?: plans.firstNotNullOfOrNull { it.launch }
                ?: configuration.definition.launch
            // Example: plan A opens no socket and plan B opens one with alongside false. Then B
            // speaks, alongside is false, only B's env is added and only B reads the output. If no
            // plan opens a socket, alongside is true and the merged env of all plans applies.
            val alongside = speaking == null || speaking.second.alongside
            // Plan variables override the definition's variables of the same name.
            val env = configuration.definition.env +
                (if (speaking != null && !speaking.second.alongside) speaking.second.env else merged)
            val launched = configuration.definition.copy(launch = launch, env = env)
            // The original definition goes to each DebugContext, while the launched one is what
            // the registry runs. Plan errors become the first notes, and the watcher is started
            // before the recorder is returned.
            return RunAttachment(
                run,
                project,
                workingDir,
                configuration.definition,
                launched,
                speaking?.first,
                speaking?.second?.socket,
                alongside,
                plans.mapNotNull { it.error },
            ).also { it.launchWatcher() }
        }
    }

    /** Keeps queued recordings in the store; close() waits for it. */
    private lateinit var saving: Job

    // Property initializers and init blocks run in declaration order, so runHook and pendingRuns
    // are set before the hook is registered.
    init {
        runner.addHook(runHook)
        // The loop ends only once recordingQueue is closed and emptied, which close() relies on to
        // keep queued recordings.
        saving = scope.launch(Dispatchers.IO) {
            for ((project, recording) in recordingQueue) {
                try {
                    // A failed save is logged and skipped, and the loop goes on with the next
                    // recording.
                    recordings.save(project, recording)
                } catch (e: Exception) {
                    System.err.println(
                        "Debugger: could not keep recording ${recording.id}: ${e::class.simpleName}: ${e.message}"
                    )
                }
            }
        }
    }

    // tryEmit does not suspend, and with a buffer of one and DROP_OLDEST it always succeeds.
    internal fun requestRefresh() {
        refreshEvents.tryEmit(Unit)
    }

    // Returns an existing attached session for an open run of the configuration, or starts a new
    // run that the hook will debug.
    override suspend fun openSession(configurationId: String): DebugSessionResponse {
        val project = projectRoot() ?: throw LaunchException(409, "Open a folder to debug something in it.")
        // Only the existence of the configuration is checked here; an unknown id gives 404.
        runner.ensureStarted(project).firstOrNull { it.id == configurationId }
            ?: throw LaunchException(404, "That runner is gone.")
        // A run counts as open while in one of ACTIVE_STATES.
        val open = runner.runs().value.firstOrNull { it.configurationId == configurationId && it.state in ACTIVE_STATES }
        if (open != null) {
            sessions.value.firstOrNull { it.runId == open.id && it.state == "attached" }?.let { return it }
        }
        // An open run without an attached session is awaited through runner.awaitStop before a new
        // one starts.
        if (open != null) {
            runner.awaitStop(configurationId)
        }
        // Marked before start, so recorderFor sees it when the registry asks for a recorder. It is
        // removed again if start throws, so a later plain run of the configuration is not
        // debugged.
        pendingRuns += configurationId
        val run = try {
            runner.start(configurationId, emptyMap(), "That runner is still stopping. Try Debug again in a moment.")
        } catch (e: Exception) {
            pendingRuns -= configurationId
            throw e
        }
        // A placeholder with an empty runtime until an adapter attaches.
        val starting = DebugSessionResponse(
            runId = run.id,
            configurationId = configurationId,
            name = run.name,
            runtime = "",
            state = "starting",
        )
        // The watcher may already have attached and added this run; that entry is kept rather than
        // overwritten.
        sessions.update { current ->
            if (current.any { it.runId == run.id }) current else (listOf(starting) + current).take(limits.sessions)
        }
        // The returned session may already be the attached one. The placeholder is returned when
        // the cap leaves no room, as with limits.sessions at 0.
        return sessions.value.firstOrNull { it.runId == run.id } ?: starting
    }

    /** Connects [binding]'s runtime at [address] and hands it the breakpoints of [project]. */
    private suspend fun attach(
        run: RunResponse,
        binding: RuntimeBinding,
        address: String,
        context: DebugContext,
        project: String,
        notes: MutableSet<String>,
    ): DebugSession? {
        // A detached run is not connected again: a JDWP agent announces a new port after each detach.
        if (run.id in stoppingRuns) return null
        // Cancellation is rethrown so a cancelled scope ends the watcher instead of logging the
        // cancellation as a failed attach.
        val adapter = try {
            binding.service.handle(address, context)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            System.err.println(
                "Debugger: could not attach ${binding.runtimeName} at $address of run ${run.id}: " +
                    "${e::class.simpleName}: ${e.message}"
            )
            // Only LaunchException messages are shown; they go on the session just while nothing is
            // attached, so a later failure does not cover a working runtime.
            if (e is LaunchException) {
                // Kept so the watcher can show the first note when a run ends without any adapter.
                notes += e.message
                updateSession(run.id) { session ->
                    if (session.attached == 0) session.copy(message = e.message) else session
                }
            }
            return null
        }
        // The lock pairs with closeStops and detach: either this adapter is registered before the
        // run is marked and gets closed there, or it sees the mark here and is closed right away.
        breakpointLock.withLock {
            // The run was marked while the adapter connected, so the adapter is closed and never
            // registered.
            if (stoppingRuns.contains(run.id)) {
                runInterruptible(Dispatchers.IO) { adapter.close() }
                return null
            }
            // Both maps are filled before settings are pushed, all under the lock, so no
            // breakpoint edit can fall between reading breakpointsFor and registration.
            stopFiles[adapter] = project
            stopRuns[adapter] = run.id
            runInterruptible(Dispatchers.IO) {
                // The disabled flag and exception breaks are set before the breakpoints
                // themselves.
                adapter.setBreakpointsDisabled(breakpointsDisabled.get())
                adapter.setExceptionBreaks(exceptionBreaks.get())
                adapter.setBreakpoints(breakpointsFor(project).values)
            }
        }
        val attached = DebugSessionResponse(
            runId = run.id,
            configurationId = run.configurationId,
            name = run.name,
            runtime = binding.runtimeName,
            state = "attached",
        )
        // A run missing from the list, such as one debugged through attachDebugger without
        // openSession, is inserted with attached set to 1.
        sessions.update { current ->
            if (current.none { it.runId == run.id }) {
                (listOf(attached.copy(attached = 1)) + current).take(limits.sessions)
            } else {
                current.map { session ->
                    if (session.runId != run.id) {
                        session
                    } else {
                        // runtime holds names joined by '+'. A run on "jdwp" that attaches
                        // "native" becomes "jdwp+native", while attaching "jdwp" again keeps the
                        // string and only raises attached.
                        val runtimes = session.runtime.split('+').filter { it.isNotEmpty() }
                        session.copy(
                            runtime = if (binding.runtimeName in runtimes) session.runtime
                            else (runtimes + binding.runtimeName).joinToString("+"),
                            state = "attached",
                            attached = session.attached + 1,
                        )
                    }
                }
            }
        }
        // Each adapter's stops are followed in their own coroutine, so attach returns at once.
        scope.launch { pauseTracker.follow(adapter) }
        return adapter
    }

    // Edits every entry with the run id; a run not in the list stays absent.
    private fun updateSession(runId: String, edit: (DebugSessionResponse) -> DebugSessionResponse) {
        sessions.update { current -> current.map { if (it.runId == runId) edit(it) else it } }
    }

    // Built on IO because it may load breakpoints from the store.
    override suspend fun listBreakpoints(): List<BreakpointResponse> =
        runInterruptible(Dispatchers.IO) { breakpointResponses() }

    // Replaces all breakpoints of one file with exactly the given lines; an empty list removes
    // them all.
    override suspend fun setBreakpoints(file: String, lines: List<Int>): List<BreakpointResponse> {
        val normalized = normalizeFile(file)
        return updateBreakpoints { existing ->
            val onLines = existing.values.filter { it.file == normalized }.associateBy { it.line }
            val kept = existing.filterValues { it.file != normalized }
            // Non-positive lines are dropped and duplicates merged: lines [3, 3, 0, 7] give
            // breakpoints on 3 and 7.
            val fresh = lines.filter { it > 0 }.distinct().map { line -> onLines[line] ?: Breakpoint(normalized, line) }
            kept + fresh.associateBy { it.key }
        }
    }

    override suspend fun setWalkBreakpoint(file: String, line: Int, hold: Boolean): List<BreakpointResponse> {
        if (line <= 0) {
            throw LaunchException(400, "A line number starts at 1.")
        }
        val normalized = normalizeFile(file)
        // An existing breakpoint keeps its condition and enabled state but becomes a walk with the
        // given hold; otherwise a new walk breakpoint is made.
        return updateBreakpoints { existing ->
            val edited = existing["$normalized:$line"]?.copy(hold = hold, mode = "walk")
                ?: Breakpoint(normalized, line, hold, "walk")
            existing + (edited.key to edited)
        }
    }

    override suspend fun setConditionalBreakpoint(
        file: String,
        line: Int,
        mode: String?,
        condition: String?,
        enabled: Boolean?,
    ): List<BreakpointResponse> {
        if (line <= 0) {
            throw LaunchException(400, "A line number starts at 1.")
        }
        // A null mode keeps the breakpoint's current one.
        if (mode != null && mode != "pause" && mode != "walk") {
            throw LaunchException(400, "A breakpoint pauses or walks.")
        }
        val normalized = normalizeFile(file)
        // Example: a condition of " x > 1 " is stored as "x > 1", "  " clears it, and null keeps
        // the old one. A missing breakpoint is created with defaults first.
        return updateBreakpoints { existing ->
            val breakpoint = existing["$normalized:$line"] ?: Breakpoint(normalized, line)
            // A null condition keeps the old one, a blank one clears it.
            val edited = breakpoint.copy(
                mode = mode ?: breakpoint.mode,
                condition = condition?.trim()?.takeIf { it.isNotEmpty() }
                    ?: if (condition == null) breakpoint.condition else null,
                enabled = enabled ?: breakpoint.enabled,
            )
            existing + (edited.key to edited)
        }
    }

    // Stores the flag for adapters that attach later and pushes it to every attached adapter, of
    // any folder. Unlike setExceptionBreaks, this runs without breakpointLock.
    override suspend fun setPauseOnStart(pause: Boolean): Boolean {
        breakpointsDisabled.set(pause)
        runInterruptible(Dispatchers.IO) {
            stopFiles.keys.forEach { it.setBreakpointsDisabled(pause) }
        }
        return pause
    }

    override suspend fun getExceptionBreaks(): ExceptionBreaks = exceptionBreaks.get()

    // Holding the lock means an attach in progress either reads the new value or is already
    // registered and receives the push.
    override suspend fun setExceptionBreaks(breaks: ExceptionBreaks): ExceptionBreaks {
        breakpointLock.withLock {
            exceptionBreaks.set(breaks)
            runInterruptible(Dispatchers.IO) {
                stopFiles.keys.forEach { it.setExceptionBreaks(breaks) }
            }
        }
        return breaks
    }

    // Assigns the expression as the new value of the referenced variable. A blank expression gives
    // 400, and a null result, meaning the stop is gone, gives 410.
    override suspend fun evaluateExpression(reference: String, expression: String): DebugEvaluationResponse {
        if (expression.isBlank()) {
            throw LaunchException(400, "Write the value to give it: an expression of the frame's language.")
        }
        return runInterruptible(Dispatchers.IO) { adapterFor(reference).setValue(reference, expression) }
            ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")
    }

    /** The adapter whose id starts [reference], up to its `~`. */
    private fun adapterFor(reference: String): DebugSession =
        stopFiles.keys.firstOrNull { it.id == reference.substringBefore("~") }
            ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    // false from step means the stop no longer exists. The returned pauses are the current
    // snapshot, which may not yet show the step's result.
    override suspend fun stepTo(reference: String, action: StepAction): List<DebugPauseResponse> {
        val adapter = adapterFor(reference)
        if (!runInterruptible(Dispatchers.IO) { adapter.step(reference, action) }) {
            throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")
        }
        return pauses.value
    }

    // The file is normalized like a breakpoint path; the line is passed on unchecked.
    override suspend fun runToLine(reference: String, file: String, line: Int): List<DebugPauseResponse> {
        val adapter = adapterFor(reference)
        val normalized = normalizeFile(file)
        if (!runInterruptible(Dispatchers.IO) { adapter.runToLine(reference, normalized, line) }) {
            throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")
        }
        return pauses.value
    }

    // 404 when nothing is attached for the run; otherwise every adapter of the run is paused.
    override suspend fun pauseSession(runId: String): List<DebugPauseResponse> {
        val adapters = stopRuns.filterValues { it == runId }.keys
        if (adapters.isEmpty()) {
            throw LaunchException(404, "That run is not being debugged.")
        }
        runInterruptible(Dispatchers.IO) { adapters.forEach { it.pause() } }
        return pauses.value
    }

    // Unlike pauseSession, a run with no adapters is not an error: nothing is resumed and the
    // current pauses are returned.
    override suspend fun continueSession(runId: String): List<DebugPauseResponse> {
        val adapters = stopRuns.filterValues { it == runId }.keys
        runInterruptible(Dispatchers.IO) { adapters.forEach { it.resume() } }
        return pauses.value
    }

    override suspend fun readVariables(reference: String): DebugVariablesResponse =
        runInterruptible(Dispatchers.IO) { adapterFor(reference).getVariables(reference) }
            ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    // offset is at least 0 and limit lies in 1..500: an offset of -5 with a limit of 0 becomes 0
    // and 1.
    override suspend fun readFrameVariables(reference: String, offset: Int, limit: Int): DebugVariablesResponse =
        runInterruptible(Dispatchers.IO) {
            adapterFor(reference).getVariablePage(reference, offset.coerceAtLeast(0), limit.coerceIn(1, 500))
        } ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    override suspend fun readTable(
        reference: String,
        row: Long,
        rows: Int,
        column: Int,
        columns: Int,
    ): DebugTableResponse =
        runInterruptible(Dispatchers.IO) {
            // row and column are at least 0, rows lie in 1..1000 and columns in 1..200.
            adapterFor(reference).getTable(
                reference,
                row.coerceAtLeast(0L),
                rows.coerceIn(1, 1000),
                column.coerceAtLeast(0),
                columns.coerceIn(1, 200),
            )
        } ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    override suspend fun disassemble(reference: String, instructions: Int): DebugDisassemblyResponse =
        runInterruptible(Dispatchers.IO) {
            // Clamped to 8..256: a request for 4 instructions reads 8, and one for 1000 reads 256.
            adapterFor(reference).disassemble(reference, instructions.coerceIn(8, 256))
        } ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    override suspend fun readMemory(reference: String, address: String, length: Int): DebugMemoryResponse =
        runInterruptible(Dispatchers.IO) {
            // Clamped to 16..4096 bytes; the address string is passed on as given.
            adapterFor(reference).readMemory(reference, address, length.coerceIn(16, 4096))
        } ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    override suspend fun readRegisters(reference: String): DebugVariablesResponse =
        runInterruptible(Dispatchers.IO) { adapterFor(reference).getRegisters(reference) }
            ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    override suspend fun setWatchpoint(reference: String, address: String, kind: String): DebugWatchpointResponse =
        runInterruptible(Dispatchers.IO) { adapterFor(reference).setWatchpoint(reference, address, kind) }
            ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    // projectRoot() may be null here when no folder is open.
    override suspend fun listProcesses(): List<DebugProcessEntryResponse> =
        runInterruptible(Dispatchers.IO) { ProcessLister.listProcesses(projectRoot()) }

    override suspend fun evaluateInFrame(reference: String, expression: String): DebugEvaluationResponse =
        runInterruptible(Dispatchers.IO) { adapterFor(reference).evaluate(reference, expression) }
            ?: throw LaunchException(410, "That stop is over: the program went on. Its threads, frames and values are read again when it stops.")

    // Read, edit, store and push all happen under one lock, so concurrent edits cannot lose each
    // other and adapters receive the sets in the same order as the store.
    private suspend fun updateBreakpoints(
        edit: (Map<String, Breakpoint>) -> Map<String, Breakpoint>,
    ): List<BreakpointResponse> {
        val project = projectRoot() ?: throw LaunchException(409, "Open a folder to place breakpoints in it.")
        val projectName = project.toString()
        breakpointLock.withLock {
            // On first use this loads the folder's breakpoints from the store.
            val current = runInterruptible(Dispatchers.IO) { breakpointsFor(projectName) }
            breakpointsByProject.update { breakpoints -> breakpoints + (projectName to edit(current)) }
            val kept = breakpointsByProject.value[projectName].orEmpty().values
            // Only adapters debugging this folder receive the new set.
            val adapters = stopFiles.filterValues { it == projectName }.keys
            runInterruptible(Dispatchers.IO) {
                breakpointStore.setBreakpoints(projectName, kept.toList())
                adapters.forEach { it.setBreakpoints(kept) }
            }
        }
        // Responses are computed after the lock is released.
        return runInterruptible(Dispatchers.IO) { breakpointResponses() }
    }

    /** The breakpoints of [project], loaded from the store on first use. */
    private fun breakpointsFor(project: String): Map<String, Breakpoint> {
        // Once loaded, the in-memory map is the source and the store is only written.
        breakpointsByProject.value[project]?.let { return it }
        val loaded = breakpointStore.getBreakpoints(project).associateBy { it.key }
        // Another caller may have loaded the same folder meanwhile; the first stored map wins and
        // both return it.
        breakpointsByProject.update { current ->
            if (current.containsKey(project)) current else current + (project to loaded)
        }
        return breakpointsByProject.value.getValue(project)
    }

    private fun breakpointResponses(): List<BreakpointResponse> {
        val project = projectRoot()?.toString() ?: return emptyList()
        val adapters = stopFiles.filterValues { it == project }.keys
        // A breakpoint counts as verified when any adapter of the folder reports its key.
        val verified = adapters.flatMap { it.getVerifiedKeys() }.toSet()
        // When two adapters report a message for the same key, the later one wins, since associate
        // keeps the last pair.
        val messages = adapters.flatMap { it.getBreakpointMessages().entries }.associate { it.key to it.value }
        // Recordings are grouped by the same file:line form as breakpoint keys. hits counts
        // recordings at the breakpoint, and lastHitAt is their latest start, or null if none.
        val hits = recordingList.value.groupBy { "${it.file}:${it.line}" }
        // Sorted by file, then line.
        return breakpointsFor(project).values
            .sortedWith(compareBy<Breakpoint>({ it.file }, { it.line }))
            .map { breakpoint ->
                val description = lineResolver.resolve(breakpoint.file, breakpoint.line)
                val recorded = hits[breakpoint.key].orEmpty()
                BreakpointResponse(
                    file = breakpoint.file,
                    line = breakpoint.line,
                    hold = breakpoint.hold,
                    verified = breakpoint.key in verified,
                    code = description.code,
                    function = description.function,
                    hits = recorded.size,
                    lastHitAt = recorded.maxOfOrNull { it.startedAt },
                    mode = breakpoint.mode,
                    condition = breakpoint.condition,
                    enabled = breakpoint.enabled,
                    message = messages[breakpoint.key],
                )
            }
    }

    // toRealPath resolves symlinks but fails for a missing path, so the fallback compares
    // absolute, normalized paths instead.
    private fun sameFile(first: Path, second: Path): Boolean {
        fun real(path: Path): Path = runCatching { path.toRealPath() }.getOrElse { path.toAbsolutePath().normalize() }
        return real(first) == real(second)
    }

    /**
     * Normalizes a breakpoint path relative to the open folder; empty and absolute paths and
     * paths with a `..` segment are rejected.
     */
    private fun normalizeFile(path: String): String {
        // Example: ".\\src\\Main.kt " becomes "./src/Main.kt " after the replace, "./src/Main.kt"
        // after the trim and "src/Main.kt" after the prefix; only one "./" is removed. "/etc/x"
        // and "a/../b" are rejected.
        val file = path.replace('\\', '/').trim().removePrefix("./")
        if (file.isEmpty() || file.startsWith("/") || file.split('/').any { it == ".." }) {
            throw LaunchException(400, "A breakpoint goes in a file of the open folder.")
        }
        return file
    }

    override suspend fun listRecordings(): List<DebugRecordingResponse> = recordingList.value

    // At most 200 entries are asked of the store.
    override suspend fun listHistory(): List<DebugHistoryEntryResponse> {
        val project = projectRoot()?.toString() ?: return emptyList()
        return runInterruptible(Dispatchers.IO) { recordings.listHistory(project, 200) }
    }

    // In-memory recordings are checked first, then the store of the open folder; 404 if neither
    // has the id.
    override suspend fun startRecording(id: String): DebugRecordingResponse {
        recordingList.value.firstOrNull { it.id == id }?.let { return it }
        val project = projectRoot()?.toString() ?: throw LaunchException(409, "Open a folder to play its recordings.")
        return runInterruptible(Dispatchers.IO) { recordings.find(project, id) }
            ?: throw LaunchException(404, "That recording is no longer kept.")
    }

    // Deletes the stored recordings of the open folder and drops in-memory ones whose run maps to
    // it. Recordings of runs missing from runProjects are kept.
    override suspend fun stopRecording() {
        val project = projectRoot()?.toString() ?: return
        runInterruptible(Dispatchers.IO) { recordings.delete(project) }
        recordingList.update { current -> current.filter { runProjects[it.runId] != project } }
    }

    override suspend fun detach(runId: String): List<DebugSessionResponse> {
        // A session whose runtime is exactly "native" is ended by stopping its run rather than by
        // closing adapters.
        if (sessions.value.any { it.runId == runId && it.runtime == "native" && it.state == "attached" }) {
            runner.stop(runId)
            updateSession(runId) { it.copy(state = "ended") }
            return sessions.value
        }
        // Marking and collecting share the lock with attach, as in closeStops.
        val adapters = breakpointLock.withLock {
            stoppingRuns.add(runId)
            stopRuns.filterValues { it == runId }.keys
        }
        // Adapters leave both maps before being closed, so later lookups and breakpoint pushes
        // skip them.
        runInterruptible(Dispatchers.IO) {
            adapters.forEach { adapter ->
                stopFiles.remove(adapter)
                stopRuns.remove(adapter)
                adapter.close()
            }
        }
        // Called directly rather than through requestRefresh, so pauses are refreshed before the
        // session is marked detached.
        pauseTracker.refresh()
        updateSession(runId) {
            it.copy(
                state = "detached",
                message = "Stopped debugging: the program runs on without its breakpoints. Run it again to debug it.",
            )
        }
        return sessions.value
    }

    // Each attached adapter is asked in turn, and the first non-null answer is returned.
    override suspend fun stepRecording(id: String, action: StepAction): DebugRecordingResponse {
        for (adapter in stopFiles.keys) {
            adapter.stepRecording(id, action)?.let { return it }
        }
        throw LaunchException(404, "That recording is not paused in a running program any more.")
    }

    // Adapters are closed first. Then the queue is closed and close() blocks until every queued
    // recording is saved, and only after that is the scope cancelled, since cancelling earlier
    // could stop the saving job midway.
    override fun close() {
        stopFiles.keys.forEach { it.close() }
        stopFiles.clear()
        // Recordings still queued are kept before the scope ends.
        recordingQueue.close()
        runBlocking { saving.join() }
        scope.cancel()
    }

    private companion object {
        /**
         * The run states in which openSession treats a run of the configuration as still open.
         */
        private val ACTIVE_STATES = setOf("starting", "running", "stopping")
    }

    /** Follows what a run prints and attaches the runtimes it announces. */
    private inner class RunAttachment(
        private val run: RunResponse,
        private val project: Path,
        private val workingDir: Path,
        private val original: RunConfigurationRequest,
        private val launched: RunConfigurationRequest,
        private val speaking: RuntimeBinding?,
        private val socket: TempDebugDir?,
        private val alongside: Boolean,
        notes: List<String>,
    ) : ActivationRecorder {
        /**
         * The registry runs this rewritten definition, while DebugContext gets the original.
         */
        override val definition: RunConfigurationRequest
            get() = launched

        private val lineBuffer = LineBuffer()

        /** Announced adapters, with the runtime that announced them. */
        private val channel = Channel<Pair<RuntimeBinding, String>>(Channel.UNLIMITED)

        /**
         * A concurrent set, because output handling and attach failures add notes from different
         * threads; it starts with the plans' errors.
         */
        private val notes: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().also { it.addAll(notes) }

        /**
         * One coroutine per run attaches announced adapters one after another, in announcement
         * order. When the channel closes, it closes the socket folder and marks the session ended,
         * showing the first note if nothing ever attached and the session has no message.
         */
        fun launchWatcher() {
            scope.launch {
                // Recorded before any attach, so stopRecording can match this run's recordings to
                // its folder.
                runProjects[run.id] = project.toString()
                for ((candidate, address) in channel) {
                    // A new SourceFileIndex is built from rootLister for each announced adapter.
                    attach(
                        run,
                        candidate,
                        address,
                        DebugContext(
                            runId = run.id,
                            workspace = SourceFileIndex(project, rootLister()),
                            symbols = symbols,
                            listener = RecordingSink(this@DebugSessionManager),
                            limits = limits,
                            timeSource = clock,
                            projectDir = project,
                            workingDir = workingDir,
                            request = original,
                            logSink = { stream, text -> runner.appendOutput(run.id, stream, text) },
                            // The run only held the adapter, so it ends with the launched program.
                            onProgramExit = { runner.stop(run.id) },
                        ),
                        project.toString(),
                        notes,
                    )
                }
                // The adapter's socket folder goes with the run.
                runCatching { socket?.close() }
                // The run ended: its session says so, and one that never attached shows the first
                // note (a plan's error or a runtime's note) unless it has a message already.
                updateSession(run.id) { session ->
                    session.copy(state = "ended", message = session.message ?: notes.firstOrNull()?.takeIf { session.attached == 0 })
                }
            }
        }

        override fun onAnnouncement(stream: String, text: String) {
            for (line in lineBuffer.appendLines(stream, text)) {
                // When not alongside, only the speaking runtime reads the output. speaking is
                // non-null then, because alongside is true whenever nothing speaks.
                for (candidate in if (alongside) launchers else listOfNotNull(speaking)) {
                    // Every candidate parses every line; null means the line announces nothing to
                    // that runtime.
                    when (val announcement = candidate.runtime.parseAnnouncement(line)) {
                        is Announcement.Attach -> {
                            // With a socket, only the speaking runtime attaches to it.
                            if (socket != null &&
                                (announcement.address == socket.path().toString()) != (candidate == speaking)
                            ) {
                                // With a socket, the socket's own path is taken only from the
                                // speaking runtime and any other address only from the others.
                                // Example: the speaker announcing the socket path is sent, a
                                // non-speaker announcing that path is skipped, and the speaker
                                // announcing another address is skipped.
                                continue
                            }
                            // The channel is unlimited, so this only fails once it is closed, and
                            // then the address is dropped.
                            channel.trySend(candidate to announcement.address)
                        }
                        is Announcement.Note -> {
                            // Kept so the watcher can fall back to it when the run ends without
                            // any attach.
                            notes += announcement.text
                            // Shown while nothing is attached, like an attach failure.
                            updateSession(run.id) { if (it.attached == 0) it.copy(message = announcement.text) else it }
                        }
                        null -> {}
                    }
                }
            }
        }

        /**
         * Closing the channel lets the watcher handle addresses already queued and then finish the
         * run's session.
         */
        override fun rememberDiagnostic(run: RunResponse) {
            channel.close()
        }

        override suspend fun closeStops() {
            // Every runtime's sessions are closed first: a program stopped under a ptrace debugger
            // (lldb-dap attached to a cargo run) would not end on the runner's kill otherwise.
            // Marking and collecting happen under the lock so attach cannot register an adapter in
            // between. Closing happens outside it to keep the lock short.
            val adapters = breakpointLock.withLock {
                // After this mark, attach refuses any adapter of the run that connects later.
                stoppingRuns.add(run.id)
                stopRuns.filterValues { it == run.id }.keys
            }
            // Adapters leave both maps before being closed, so breakpoint pushes and lookups no
            // longer reach them.
            runInterruptible(Dispatchers.IO) {
                adapters.forEach { adapter ->
                    stopFiles.remove(adapter)
                    stopRuns.remove(adapter)
                    adapter.close()
                }
            }
        }
    }
}
