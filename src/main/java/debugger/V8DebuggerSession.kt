package debugger

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.node.NodePause
import tools.jackson.databind.JsonNode
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Debugger session over one Chrome DevTools Protocol connection to a V8 target. It keeps the
 * breakpoint register, the scripts the engine has parsed, the current pause and the breakpoint
 * walk in progress, and it is the single dispatcher for the connection's notifications.
 */
@Suppress("DEPRECATION")
class V8DebuggerSession(
  private val client: DebugSocketClient,
  private val owner: DebugContext,
  private val target: ScriptListener,
) : DebugSession {

  /**
   * The first 8 characters of a random UUID. Pause ids and the walk scope's name are built from
   * it.
   */
  override val id: String = UUID.randomUUID().toString().take(8)

  /** Every requested breakpoint, by its [Breakpoint.key]. */
  private val breakpoints = AtomicReference<Map<String, Breakpoint>>(emptyMap())

  /** The scripts the engine has parsed so far, by script id. */
  private val scripts = ConcurrentHashMap<String, ScriptSource>()

  /** The engine's breakpoint ids for each breakpoint key. */
  private val breakpointIds = ConcurrentHashMap<String, MutableSet<String>>()
  private val breakpointsDisabled = AtomicBoolean(false)
  private val exceptionBreaks = AtomicReference(ExceptionBreaks.NONE)

  private val lock = ReentrantLock()
  private val closed = AtomicBoolean(false)

  /** The current pause, if the program is stopped. */
  private val pausedState = AtomicReference<NodePause?>(null)

  /** Numbers the pause ids within this session. */
  private val pauseCounter = AtomicLong()

  /** The breakpoint walk in progress, `null` if there is none. */
  private val activeWalk = AtomicReference<V8StepWalker?>(null)
  private val walkScope by lazy { createScope(this) }
  private val walkActive = AtomicBoolean(false)

  /** The reason to give the next `Debugger.paused` that hits no breakpoint. */
  private val pendingStepReason = AtomicReference<String?>(null)

  /** How many frames from the stack's bottom the step under way returns to (0: none), and the
   *  run-to's place. V8 ends both at any stop, Node's preload's too. */
  private val goOn = AtomicReference<Pair<Int, Any?>>(0 to null)


  init {
    // Set before run() sends Debugger.enable, so the scriptParsed events the engine sends
    // for scripts already loaded are not lost.
    client.setEventHandler { method, params -> dispatchEvent(method, params) }
  }

  override suspend fun run() {
    try {
      // Sets up the debugger, then blocks until the connection closes.
      runInterruptible(Dispatchers.IO) {
        client.request("Debugger.enable")
        client.request("Debugger.setBreakpointsActive", mapOf("active" to !breakpointsDisabled.get()))
        applyPauseOnExceptions()
        target.start(client)
        // runInterruptible lets cancelling the caller interrupt this wait.
        client.closeFuture.get()
      }
    } catch (e: DebuggerException) {
      // Once close() has run, failures on the closing connection are expected and not reported.
      if (!closed.get()) System.err.println("Debugger: ${target.name}'s connection in run ${owner.runId}: ${e.message}")
    } catch (_: ExecutionException) {
      // The connection ended with an error; the session ends with it.
    } finally {
      clearWalk()
      pausedState.set(null)
      owner.listener.notifyPausesChanged()
      client.close()
    }
  }

  /**
   * Handles the engine's notifications; the ones this session does not handle itself go to the
   * target.
   */
  private fun dispatchEvent(method: String, params: JsonNode) {
    when (method) {
      "Debugger.scriptParsed" -> { onScriptParsed(params); return }
      "Debugger.paused" -> { onPaused(params); return }
      "Debugger.resumed" -> {
        // Only notifies when a pause was actually cleared.
        if (pausedState.getAndSet(null) != null) owner.listener.notifyPausesChanged()
        return
      }
      "Debugger.breakpointResolved" -> { owner.listener.notifyBreakpointsChanged(); return }
    }
    // Every handled method returns above, so only the others reach the target.
    target.handle(method, params, client)
  }

  /**
   * Registers a parsed script and sets the enabled breakpoints that match it.
   */
  private fun onScriptParsed(params: JsonNode) {
    val scriptId = params.get("scriptId")?.asString() ?: return
    val script = target.scriptFactory.create(scriptId,
      params.get("url")?.asString() ?: "",
      params.get("sourceMapURL")?.asString() ?: "",
    ) ?: return
    scripts[scriptId] = script
    // Skips taking the lock when no breakpoint could match.
    if (breakpoints.get().values.none { it.enabled }) return
    lock.withLock {
      var changed = false
      // applyBreakpoint comes before `||` so it still runs after an earlier success.
      for (bp in breakpoints.get().values) if (bp.enabled && script.matches(bp.file)) changed = applyBreakpoint(script, bp) || changed
      if (changed) owner.listener.notifyBreakpointsChanged()
    }
  }

  /** Sets a breakpoint in one script. Returns whether the engine took it. */
  private fun applyBreakpoint(script: ScriptSource, bp: Breakpoint): Boolean {
    val (line, column) = script.resolveLocation(bp.file, bp.line) ?: return false
    val params = linkedMapOf<String, Any>(
      "location" to mapOf("scriptId" to script.scriptId, "lineNumber" to line, "columnNumber" to column),
    )
    // A blank condition is left out, so the breakpoint is unconditional.
    bp.condition?.takeIf { it.isNotBlank() }?.let { params["condition"] = it }
    return try {
      val bpId = client.request("Debugger.setBreakpoint", params).get("breakpointId")?.asString()
        ?: return false
      // One key can hold several engine ids, one for each matching script.
      breakpointIds.computeIfAbsent(bp.key) { ConcurrentHashMap.newKeySet() }.add(bpId)
      true
    } catch (e: DebuggerException) {
      if (!closed.get()) System.err.println("Debugger: ${target.name} took no breakpoint at ${bp.key}: ${e.message}")
      false
    }
  }

  private fun removeBreakpointsFor(key: String) {
    // The ids are dropped even if the engine fails to remove them.
    breakpointIds.remove(key)?.forEach { id ->
      runCatching { client.request("Debugger.removeBreakpoint", mapOf("breakpointId" to id)) }
    }
  }

  /**
   * Handles a pause: resumes the target's own pauses, hands pauses to a running walk, starts a
   * walk for a walking breakpoint, and otherwise records the pause.
   */
  private fun onPaused(params: JsonNode) {
    // Checked first, so instrumentation pauses never reach a walk or become visible pauses.
    if (target.isInstrumentation(params)) {
      // A pausing breakpoint on the line that called the stop (Node's preload, first in a script's
      // first line) was passed already: the stop steps out to that line's own code, and shows there.
      val caller = params.get("callFrames")?.get(1)?.get("location")
      val script = caller?.get("scriptId")?.asString()?.let { scripts[it] }
      val hit = script != null && !breakpointsDisabled.get() && breakpoints.get().values.any {
        it.enabled && (it.mode != "walk" || it.hold) && script.matches(it.file) &&
          script.resolveLocation(it.file, it.line)?.first == caller?.get("lineNumber")?.asInt()
      }
      if (hit) pendingStepReason.set("breakpoint")
      // After the preload's stop a step over or out goes on to the first place after the call in the
      // frame it returns to, and a run-to to its place.
      val (depth, goal) = goOn.get()
      val frames = params.get("callFrames")
      val place = if (hit || params.get("reason")?.asString() == "instrumentation") null
        else goal ?: frames?.get(frames.size() - depth)?.get("location")?.let(::nextPlace)
      runCatching {
        if (place == null) client.request(if (hit) "Debugger.stepOut" else "Debugger.resume")
        else client.request("Debugger.continueToLocation", mapOf("location" to place, "targetCallFrames" to "any"))
      }
      return
    }
    // While a walk runs, it gets every pause, including ones from unrelated breakpoints.
    activeWalk.get()?.let { it.accept(params); return }
    val hitIds = params.get("hitBreakpoints")?.let { it.mapElements { n -> n.asString() } }.orEmpty()
    matchHitBreakpoint(hitIds)?.let { bp ->
      val walkId = UUID.randomUUID().toString()
      // The callback clears activeWalk only if it still holds this walk, so a newer walk is not
      // dropped.
      val walk = V8StepWalker(walkId, bp, client, scripts, owner, target.thread, params) { activeWalk.compareAndSet(it, null) }
      activeWalk.set(walk)
      walkActive.set(true)
      walkScope.launch { walk.walk() }
      return
    }
    val reason = params.get("reason")?.asString()
    // The pending reason is consumed by any recorded pause, even one whose reason comes from an
    // exception or a hit.
    val pending = pendingStepReason.getAndSet(null)
    val isException = reason == "exception" || reason == "promiseRejection"
    val data = params.get("data")
    val pause = NodePause(
      pauseId = "$id~${pauseCounter.incrementAndGet()}",
      reason = when {
        // Precedence: exception, then a breakpoint hit, then the pending step or pause reason,
        // then "breakpoint".
        isException -> "exception"
        hitIds.isNotEmpty() -> "breakpoint"
        else -> pending ?: "breakpoint"
      },
      message = if (isException) data?.get("description")?.asString()?.lineSequence()?.firstOrNull()
      ?: data?.get("value")?.toString() else null,
      runId = owner.runId,
      callFrames = params.get("callFrames")?.let { it.mapElements { n -> n } } ?: emptyList(),
      cdp = client,
      scripts = scripts,
      thread = target.thread,
    )
    // Caught exceptions outside the user's scripts are resumed without a pause.
    if (isException && data?.get("uncaught")?.asBoolean() != true && pause.getUserScriptPath() == null) {
      // Exceptions not flagged uncaught are treated as caught here.
      runCatching { client.request("Debugger.resume") }
      return
    }
    pausedState.set(pause)
    owner.listener.notifyPausesChanged()
  }

  /** The first place after [at] that V8 can stop at in [at]'s own function. */
  private fun nextPlace(at: JsonNode): JsonNode? {
    val (line, column) = at.get("lineNumber").asInt() to at.get("columnNumber").asInt()
    return runCatching { client.request("Debugger.getPossibleBreakpoints", mapOf("start" to at, "restrictToFunction" to true)) }
      .getOrNull()?.get("locations")?.firstOrNull { it.get("lineNumber").asInt() > line || it.get("lineNumber").asInt() == line && it.get("columnNumber").asInt() > column }
  }

  /** The first enabled, non-holding walking breakpoint among those the engine reports as hit. */
  private fun matchHitBreakpoint(hitIds: List<String>): Breakpoint? {
    // With breakpoints deactivated, no walk is started.
    if (hitIds.isEmpty() || breakpointsDisabled.get()) return null
    val current = breakpoints.get()
    // The order follows breakpointIds' iteration order, not the order the breakpoints were
    // requested in.
    return breakpointIds.filterValues { ids -> hitIds.any { it in ids } }.keys
      .asSequence()
      .mapNotNull { current[it] }
      .firstOrNull { it.enabled && it.mode == "walk" && !it.hold }
  }

  /** Stops the walk in progress and cancels the walks' coroutines. */
  private fun clearWalk() {
    activeWalk.getAndSet(null)?.close()
    // Checking walkActive avoids creating the lazy scope just to cancel it.
    if (walkActive.get()) walkScope.cancel()
  }

  override fun getPauses(): List<DebugPauseResponse> = listOfNotNull(pausedState.get()?.toPauseResponse())
  override fun getBreakpointMessages(): Map<String, String> = emptyMap()

  /** Replaces the breakpoint register: removes what is gone or changed and sets what is new in
   *  every loaded script that matches. */
  override fun setBreakpoints(newBreakpoints: Collection<Breakpoint>) {
    if (closed.get()) return
    val next = newBreakpoints.associateBy { it.key }
    lock.withLock {
      val old = breakpoints.getAndSet(next)
      for ((key, bp) in old) {
        // A breakpoint stays set only if it is still enabled with the same condition. Otherwise
        // its engine ids are removed, and the loop below sets it again.
        val keep = next[key]?.takeIf { it.enabled && it.condition == bp.condition }
        if (keep == null) removeBreakpointsFor(key)
      }
      for (bp in next.values) {
        // An empty id set means the breakpoint is new, was just removed above, or matched no
        // script.
        if (!bp.enabled || breakpointIds[bp.key].orEmpty().isNotEmpty()) continue
        for (script in scripts.values) if (script.matches(bp.file)) applyBreakpoint(script, bp)
      }
    }
    owner.listener.notifyBreakpointsChanged()
  }

  override fun getVerifiedKeys(): Set<String> = breakpointIds.filterValues { it.isNotEmpty() }.keys.toSet()

  override fun setBreakpointsDisabled(disabled: Boolean) {
    // Stored even when closed, so run() applies it on the next run.
    breakpointsDisabled.set(disabled)
    if (closed.get()) return
    runCatching { client.request("Debugger.setBreakpointsActive", mapOf("active" to !disabled)) }
    runCatching { applyPauseOnExceptions() }
  }

  override fun setExceptionBreaks(breaks: ExceptionBreaks) {
    exceptionBreaks.set(breaks)
    if (closed.get()) return
    runCatching { applyPauseOnExceptions() }
  }

  /** Sends the wanted exception-pause state to the engine; if the engine refuses "caught",
   *  "all" is sent instead. */
  private fun applyPauseOnExceptions() {
    // Deactivating breakpoints also turns off pausing on exceptions.
    val breaks = if (breakpointsDisabled.get()) ExceptionBreaks.NONE else exceptionBreaks.get()
    val state = when {
      breaks.caught && breaks.uncaught -> "all"
      breaks.caught -> "caught"
      breaks.uncaught -> "uncaught"
      else -> "none"
    }
    try {
      client.request("Debugger.setPauseOnExceptions", mapOf("state" to state))
    } catch (e: DebuggerException) {
      // Only a refused "caught" falls back, to "all". Other refusals reach the caller.
      if (state == "caught") client.request("Debugger.setPauseOnExceptions", mapOf("state" to "all"))
      else throw e
    }
  }

  /** Steps or resumes from the given pause. Returns `false` if that is not the current pause. */
  override fun step(pauseId: String, action: StepAction): Boolean {
    val pause = pausedState.get() ?: return false
    if (pause.pauseId != pauseId) return false
    val method = when (action) {
      StepAction.OVER -> "Debugger.stepOver"
      StepAction.INTO -> "Debugger.stepInto"
      StepAction.OUT -> "Debugger.stepOut"
      StepAction.RESUME -> "Debugger.resume"
    }
    // RESUME clears the reason, so the next unrelated pause is not labelled "step".
    pendingStepReason.set(if (action == StepAction.RESUME) null else "step")
    sendCommand(pause, method, emptyMap())
    return true
  }

  /**
   * Releases the session's object group, sends [method], and clears [pause] once the engine
   * took the command.
   */
  private fun sendCommand(pause: NodePause, method: String, params: Map<String, Any>) {
    runCatching { client.request("Runtime.releaseObjectGroup", mapOf("objectGroup" to "wtfcode")) }
    val size = pause.callFrames.size
    goOn.set(mapOf("Debugger.stepOver" to size, "Debugger.stepOut" to size - 1).getOrDefault(method, 0) to params["location"])
    try {
      client.request(method, params)
    } catch (e: DebuggerException) {
      // The command did not go out, so no pause will consume the reason.
      pendingStepReason.set(null)
      throw LaunchException(409, "The program could not go on: ${e.message}")
    }
    // compareAndSet leaves alone a newer pause, or one a Debugger.resumed event already cleared.
    if (pausedState.compareAndSet(pause, null)) owner.listener.notifyPausesChanged()
  }

  /**
   * Continues from the given pause to `file:line`, resolved in the first loaded script that
   * has code there.
   */
  override fun runToLine(pauseId: String, file: String, line: Int): Boolean {
    val pause = pausedState.get() ?: return false
    if (pause.pauseId != pauseId) return false
    val location: Map<String, Any> = scripts.values.firstNotNullOfOrNull { script ->
      script.resolveLocation(file, line)?.let { (resolvedLine, column) ->
        mapOf("scriptId" to script.scriptId, "lineNumber" to resolvedLine, "columnNumber" to column)
      }
    } ?: throw LaunchException(400, "No code of line $line of $file is loaded in the program yet.")
    pendingStepReason.set("step")
    // "any" lets the engine stop at the location in any call frame, not only the current one.
    sendCommand(pause, "Debugger.continueToLocation", mapOf("location" to location, "targetCallFrames" to "any"))
    return true
  }

  /** Pauses the running program; the next pause gets the reason "pause". */
  override fun pause() {
    // Already paused: nothing to do, and the reason is not set.
    if (pausedState.get() != null) return
    pendingStepReason.set("pause")
    try {
      client.request("Debugger.pause")
    } catch (e: DebuggerException) {
      pendingStepReason.set(null)
      throw LaunchException(409, "The program could not be paused: ${e.message}")
    }
  }

  override fun resume() { pausedState.get()?.let { step(it.pauseId, StepAction.RESUME) } }

  /** The current pause, if [id] belongs to it. */
  private fun findPauseFor(id: String): NodePause? = pausedState.get()?.takeIf { id.startsWith("${it.pauseId}~") }

  override fun getVariables(id: String): DebugVariablesResponse? = findPauseFor(id)?.getFrameVariables(id)

  override fun getVariablePage(id: String, start: Int, count: Int): DebugVariablesResponse? =
    findPauseFor(id)?.getPropertyPage(id, start, count)

  override fun evaluate(id: String, expression: String): DebugEvaluationResponse? =
    findPauseFor(id)?.evaluateOnFrame(id, expression)

  override fun setValue(id: String, value: String): DebugEvaluationResponse? =
    findPauseFor(id)?.setVariableValue(id, value)

  /** Recording is not supported by this session. */
  override suspend fun stepRecording(recordingId: String, action: StepAction): DebugRecordingResponse? = null

  override fun close() {
    // Only the first call does the work; later calls return at once.
    if (!closed.compareAndSet(false, true)) return
    clearWalk()
    pausedState.set(null)
    owner.listener.notifyPausesChanged()
    // Best effort; the connection is closed right after.
    runCatching { client.request("Debugger.disable", emptyMap(), 3_000) }
    // Closing the connection also ends the wait in run(), which then runs its own cleanup.
    client.close()
    runCatching { target.onClose() }
  }

  companion object {
    /** The scope the breakpoint walks of a session run in. */
    private fun createScope(session: V8DebuggerSession): CoroutineScope =
      CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("v8-walks-${session.id}"))
  }
}
