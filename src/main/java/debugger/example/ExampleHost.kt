/*
 * Runs a console host that drives a debug session manager for one folder. main reads trimmed
 * command lines from standard input, ExampleHost.answer hands each to the command dispatcher, and
 * each result or error is printed as JSON. ExampleRunner is the run registry the manager launches
 * through: it loads run configurations from the folder's JSON file, starts processes, passes their
 * output to recorders that active hooks supply, and publishes run states through a StateFlow.
 * Closing the host stops every live process before the client and the history store are closed.
 */
package debugger.example

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.store.FileBreakpointStore
import debugger.ActivationRecorder
import debugger.DebugHistoryStore
import debugger.DebugSessionManager
import debugger.DebuggerClient
import debugger.DebugpyInstaller
import debugger.LaunchException
import debugger.LaunchPlanner
import debugger.RunHook
import debugger.RunRegistry
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.runInterruptible
import tools.jackson.module.kotlin.readValue

/**
 * The example host: plays the IDE's part for one folder and nothing more. It reads one command a
 * line on standard input and prints each answer as JSON (`help` lists the commands).
 *
 * Start: `mvn -q compile exec:java -Dexec.args="FOLDER [DATA_DIR]"`. The folder's run
 * configurations are read from `FOLDER/run-configurations.json`.
 */
fun main(args: Array<String>) {
    // The folder argument is required, and the data directory defaults to FOLDER/.debugger.
    require(args.isNotEmpty()) { "usage: ExampleHost FOLDER [DATA_DIR]" }
    val folder = Path.of(args[0])
    val host = ExampleHost(folder, args.getOrNull(1)?.let { Path.of(it) } ?: folder.resolve(".debugger"))
    println("""{"ready":"${host.folder}"}""")
    // The loop ends on end of input or on quit, and it skips blank lines. Each command blocks the
    // loop until it is answered, so commands run one at a time.
    while (true) {
        val line = readlnOrNull() ?: break
        if (line.isBlank()) continue
        if (line.trim() == "quit") break
        println(Json.write(runBlocking { host.answer(line.trim()) }))
    }
    host.close()
}

/** The host's part: the manager of [folder] with the real runtimes and stores, kept under [dataDir]. */
internal class ExampleHost(folder: Path, dataDir: Path) : AutoCloseable {
    /**
     * The manager's projectRoot and rootLister lambdas read this absolute, normalized path each
     * time they are called.
     */
    val folder: Path = folder.toAbsolutePath().normalize()
    val runner = ExampleRunner()
    /**
     * Property initializers run top to bottom, so the directory already exists when the history
     * store, installer and breakpoint file are placed under it.
     */
    private val data = dataDir.toAbsolutePath().also { Files.createDirectories(it) }
    private val history = DebugHistoryStore.open(data)
    val installer = DebugpyInstaller(data.resolve("debugpy"))
    val client: DebuggerClient = DebugSessionManager(
        runner = runner,
        projectRoot = { this.folder },
        rootLister = { listFiles(this.folder) },
        launchers = LaunchPlanner.buildRunners(data, debugpyInstaller = installer),
        breakpointStore = FileBreakpointStore(data.resolve("breakpoints.json")),
        recordings = history,
    )

    /** The answer to one command line: the call's result, or the error's status and message. */
    suspend fun answer(line: String): Any? = try {
        // A LaunchException keeps its own status code. Any other exception becomes status 400 with
        // the class's simple name. For example, "table R x 1 2 3" fails in toLong and is answered
        // with status 400 and a NumberFormatException message.
        client.command(line, installer)
    } catch (e: LaunchException) {
        mapOf("status" to e.statusCode, "error" to e.message)
    } catch (e: Exception) {
        mapOf("status" to 400, "error" to "${e::class.simpleName}: ${e.message}")
    }

    /**
     * Runs are stopped first and this call blocks until they end. Only then are the client and the
     * history store closed.
     */
    override fun close() {
        runBlocking { runner.stopAll() }
        client.close()
        history.close()
    }
}

private const val HELP = "open CONFIG | sessions | breakpoints | lines FILE [LINE..] | walk FILE LINE [hold] | " +
    "mode FILE LINE pause|walk | condition FILE LINE [EXPR] | enabled FILE LINE true|false | off true|false | " +
    "exceptions [none|caught|uncaught|all] | pauses | step REF over|into|out|resume | run-to REF FILE LINE | " +
    "pause RUN | continue RUN | variables REF | page REF OFFSET LIMIT | evaluate REF EXPR | set REF EXPR | " +
    "table REF ROW ROWS COL COLS | disassemble REF [N] | memory REF ADDRESS [LENGTH] | registers REF | " +
    "watch REF ADDRESS [read|write|readWrite] | processes | recordings | history | recording ID | forget | " +
    "step-recording ID ACTION | detach RUN | install | quit"

/** One command of the example, answered by the [DebuggerClient] call of the same meaning. */
private suspend fun DebuggerClient.command(line: String, installer: DebugpyInstaller): Any? {
    // The caller passes a trimmed, non-blank line, so words[0] is always the command name.
    val words = line.split(Regex("\\s+"))
    // A missing argument throws status 400, naming the index and showing the whole help text.
    fun word(index: Int): String = words.getOrNull(index) ?: throw LaunchException(400, "Missing argument ${index}: $HELP")
    fun number(index: Int): Int = word(index).toIntOrNull() ?: throw LaunchException(400, "Not a number: ${word(index)}")
    // Joins the remaining words with single spaces, so runs of whitespace collapse. For example,
    // "evaluate F a   +  b" evaluates "a + b".
    fun rest(index: Int): String = words.drop(index).joinToString(" ")
    // mode, condition and enabled all call setConditionalBreakpoint with only their own argument
    // set. Defaults apply when an argument is absent or unparsable: disassemble uses 16, memory
    // uses 64 and watch uses "write".
    return when (words[0]) {
        "open" -> openSession(word(1))
        "sessions" -> observeSessions().value
        "breakpoints" -> listBreakpoints()
        "lines" -> setBreakpoints(word(1), words.drop(2).map { it.toIntOrNull() ?: throw LaunchException(400, "Not a number: $it") })
        "walk" -> setWalkBreakpoint(word(1), number(2), words.getOrNull(3) == "hold")
        "mode" -> setConditionalBreakpoint(word(1), number(2), word(3), null, null)
        "condition" -> setConditionalBreakpoint(word(1), number(2), null, rest(3), null)
        "enabled" -> setConditionalBreakpoint(word(1), number(2), null, null, word(3).toBooleanStrict())
        "off" -> setPauseOnStart(word(1).toBooleanStrict())
        "exceptions" -> when (words.getOrNull(1)) {
            // With no argument the current setting is read. With one, "all" sets both flags,
            // "caught" or "uncaught" sets one, and any other word, "none" included, clears both.
            null -> getExceptionBreaks()
            else -> setExceptionBreaks(ExceptionBreaks(caught = word(1) in setOf("caught", "all"), uncaught = word(1) in setOf("uncaught", "all")))
        }
        "pauses" -> observePauses().value
        "step" -> stepTo(word(1), StepAction.fromName(word(2)))
        "run-to" -> runToLine(word(1), word(2), number(3))
        "pause" -> pauseSession(word(1))
        "continue" -> continueSession(word(1))
        "variables" -> readVariables(word(1))
        "page" -> readFrameVariables(word(1), number(2), number(3))
        "evaluate" -> evaluateInFrame(word(1), rest(2))
        "set" -> evaluateExpression(word(1), rest(2))
        "table" -> readTable(word(1), word(2).toLong(), number(3), number(4), number(5))
        "disassemble" -> disassemble(word(1), words.getOrNull(2)?.toIntOrNull() ?: 16)
        "memory" -> readMemory(word(1), word(2), words.getOrNull(3)?.toIntOrNull() ?: 64)
        "registers" -> readRegisters(word(1))
        "watch" -> setWatchpoint(word(1), word(2), words.getOrNull(3) ?: "write")
        "processes" -> listProcesses()
        "recordings" -> listRecordings()
        "history" -> listHistory()
        "recording" -> startRecording(word(1))
        "forget" -> stopRecording().let { "forgotten" }
        "step-recording" -> stepRecording(word(1), StepAction.fromName(word(2)))
        "detach" -> detach(word(1))
        "install" -> installer.ensureInstalled { done, total -> System.err.println("debugpy: $done of $total bytes") }.toString()
        "help" -> HELP
        else -> throw LaunchException(400, "Unknown command. $HELP")
    }
}

/** The folder's files, relative and joined with '/', without hidden folders and build output. */
private fun listFiles(folder: Path): List<String> = Files.walk(folder).use { paths ->
    paths.filter { Files.isRegularFile(it) }
        .map { folder.relativize(it).joinToString("/") }
        .filter { path -> path.split('/').none { it.startsWith(".") || it == "node_modules" || it == "target" } }
        .toList()
}

/** A run configuration as `run-configurations.json` holds it: the request's fields plus an id. */
private data class ConfigurationFile(
    val id: String,
    val name: String = id,
    val cwd: String = "",
    val launch: com.altatix.client.request.RunLaunch = com.altatix.client.request.RunLaunch(),
    val env: Map<String, String> = emptyMap(),
    val attachDebugger: Boolean = false,
)

/**
 * The host's runner: starts the launch a run's recorder gives, prints its output marked with the
 * stream's name, hands every chunk to the recorder and ends the run when the process ends.
 */
internal class ExampleRunner : RunRegistry {
    /**
     * A copy-on-write list, so start can iterate over it while addHook appends.
     */
    private val hooks = CopyOnWriteArrayList<RunHook>()
    /**
     * Newest first, because start prepends each new run.
     */
    private val runList = MutableStateFlow<List<RunResponse>>(emptyList())
    /**
     * Filled by ensureStarted and keyed by id. Reloading overwrites entries with the same id, and
     * start rejects any id not loaded here with status 404.
     */
    private val configurations = ConcurrentHashMap<String, RunConfigurationResponse>()
    /**
     * Holds live processes by run id. The exit-watcher thread removes an entry once its process
     * ends, which turns later stop calls into no-ops.
     */
    private val processes = ConcurrentHashMap<String, Process>()
    /**
     * Set only when a hook supplied a recorder, so that stop can close that recorder's stops.
     */
    private val recorders = ConcurrentHashMap<String, ActivationRecorder>()
    /**
     * Produces the run ids run-1, run-2 and so on.
     */
    private val counter = AtomicInteger()

    override fun addHook(hook: RunHook) {
        hooks += hook
    }

    /**
     * A missing file gives an empty list. Otherwise each entry becomes a configuration rooted at
     * the project path, and its name falls back to its id.
     */
    override suspend fun ensureStarted(project: Path): List<RunConfigurationResponse> {
        val file = project.resolve("run-configurations.json")
        if (!file.exists()) return emptyList()
        val loaded = Json.mapper.readValue<List<ConfigurationFile>>(file.readText()).map {
            RunConfigurationResponse(it.id, project.toString(), RunConfigurationRequest(it.name, it.cwd, it.launch, it.env, it.attachDebugger))
        }
        loaded.forEach { configurations[it.id] = it }
        return loaded
    }

    override fun runs(): StateFlow<List<RunResponse>> = runList

    /**
     * Stops each not-yet-ended run of the configuration in turn. Each stop suspends until its run
     * is marked ended.
     */
    override suspend fun awaitStop(configurationId: String) {
        runList.value.filter { it.configurationId == configurationId && it.state != "ended" }.forEach { stop(it.id) }
    }

    override suspend fun start(configurationId: String, env: Map<String, String>, busyMessage: String): RunResponse {
        val configuration = configurations[configurationId] ?: throw LaunchException(404, "No configuration $configurationId.")
        // Only a run that is still stopping blocks a new start. Running runs of the same
        // configuration do not.
        if (runList.value.any { it.configurationId == configurationId && it.state == "stopping" }) {
            throw LaunchException(409, busyMessage)
        }
        val run = RunResponse("run-${counter.incrementAndGet()}", configurationId, configuration.definition.name, "running")
        // The first active hook that returns a recorder wins, and that recorder's definition
        // replaces the configuration's.
        val recorder = hooks.filter { it.isActive }.firstNotNullOfOrNull { it.recorderFor(configuration, run) }
        val definition = recorder?.definition ?: configuration.definition
        val launch = definition.launch
        // Mode "shell" runs the command through sh -c. Any other mode runs the executable with its
        // args.
        val command = if (launch.mode == "shell") {
            listOf("sh", "-c", launch.command ?: throw LaunchException(400, "A shell launch needs a command."))
        } else {
            listOf(launch.executable ?: throw LaunchException(400, "An exec launch needs an executable.")) + launch.args
        }
        // Per Path.resolve, an absolute cwd replaces the root.
        val builder = ProcessBuilder(command).directory(Path.of(configuration.root).resolve(definition.cwd).toFile())
        // Keys from the caller's env override the definition's, and both sit on top of the
        // inherited environment.
        builder.environment().putAll(definition.env + env)
        // If the process fails to start, the exception propagates before any run or process entry
        // has been registered.
        val process = runInterruptible(Dispatchers.IO) { builder.start() }
        processes[run.id] = process
        recorder?.let { recorders[run.id] = it }
        // The run is published only after its process is registered, so a stop issued after this
        // point can find it.
        runList.update { listOf(run) + it }
        val pumps = listOf("stdout" to process.inputStream, "stderr" to process.errorStream).map { (stream, input) ->
            Thread {
                val buffer = CharArray(8192)
                val reader = input.reader()
                while (true) {
                    // A stopped process closes its streams under the reader.
                    val read = try { reader.read(buffer) } catch (_: java.io.IOException) { -1 }
                    if (read < 0) break
                    // A chunk can split a line, so printed lines may be cut at chunk edges. The
                    // recorder still receives the raw text, newlines included.
                    val text = String(buffer, 0, read)
                    text.lines().filter { it.isNotEmpty() }.forEach { println("[${run.id} $stream] $it") }
                    recorder?.onAnnouncement(stream, text)
                }
            }.apply { isDaemon = true; start() }
        }
        // Joining both pumps before marking the run ended means all output reaches the recorder
        // before rememberDiagnostic is called.
        Thread {
            val code = process.waitFor()
            pumps.forEach { it.join() }
            val ended = run.copy(state = "ended")
            runList.update { runs -> runs.map { if (it.id == run.id) ended else it } }
            println("[${run.id}] ended with exit code $code")
            recorder?.rememberDiagnostic(ended)
            processes.remove(run.id)
        }.apply { isDaemon = true; start() }
        return run
    }

    /**
     * Marking the run stopping makes start refuse that configuration with status 409 until the
     * watcher thread marks the run ended. Child processes are destroyed before the parent.
     */
    override suspend fun stop(runId: String) {
        val process = processes[runId] ?: return
        runList.update { runs -> runs.map { if (it.id == runId) it.copy(state = "stopping") else it } }
        recorders[runId]?.closeStops()
        process.descendants().forEach { it.destroy() }
        process.destroy()
        runInterruptible(Dispatchers.IO) { process.waitFor() }
        // The process has exited by now, but the state changes on the watcher thread, so this
        // suspends until no entry for the run is left in a state other than ended.
        runList.first { runs -> runs.none { it.id == runId && it.state != "ended" } }
    }

    suspend fun stopAll() {
        // Works from a snapshot of the keys, because the watcher threads remove entries while the
        // stops are running.
        processes.keys.toList().forEach { stop(it) }
    }
}
