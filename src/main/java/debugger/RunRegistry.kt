package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.client.response.RunResponse
import java.nio.file.Path
import kotlinx.coroutines.flow.StateFlow

/**
 * The host's runner of run configurations, as the debugger uses it. The host implements it.
 */
interface RunRegistry {
    /** Adds [hook], asked for a recorder whenever a run starts. */
    fun addHook(hook: RunHook)

    /** Loads the runner of [project] if it is not yet loaded and returns its configurations. */
    suspend fun ensureStarted(project: Path): List<RunConfigurationResponse>

    /** Every run the runner knows, newest state first. */
    fun runs(): StateFlow<List<RunResponse>>

    /** Stops the live run of [configurationId] and returns once it has ended. */
    suspend fun awaitStop(configurationId: String)

    /**
     * Starts [configurationId] with [env] over its own variables. Fails with [busyMessage] while
     * an earlier run of it is still stopping.
     */
    suspend fun start(configurationId: String, env: Map<String, String>, busyMessage: String): RunResponse

    /** Stops the run [runId]. */
    suspend fun stop(runId: String)

    /**
     * Output of a program that a debug adapter launched for run [runId] (it reaches the debugger,
     * not the runner), for the run's log. Hosts without such a log leave it on this process's own
     * output.
     */
    fun appendOutput(runId: String, stream: String, text: String) {
        (if (stream == "stdout") System.out else System.err).print(text)
    }
}

/** Asked by the runner, as each run starts, whether something follows that run. */
interface RunHook {
    /** False once the hook should no longer be asked. */
    val isActive: Boolean

    /** The recorder that follows [run] of [configuration], or null to leave the run alone. */
    fun recorderFor(configuration: RunConfigurationResponse, run: RunResponse): ActivationRecorder?
}

/** Follows one run: how it starts, what it prints and how it ends. */
interface ActivationRecorder {
    /** The configuration the runner starts the run with, in place of the saved one. */
    val definition: RunConfigurationRequest

    /** A chunk of the run's output on [stream] ("stdout" or "stderr"). */
    fun onAnnouncement(stream: String, text: String)

    /** The run has ended; [run] holds its last state. */
    fun rememberDiagnostic(run: RunResponse)

    /** The run is being stopped: its debug sessions are closed first. */
    suspend fun closeStops()
}
