package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import java.nio.file.Path

/**
 * Pluggable runtime strategy. Each implementation knows how to:
 * 1. Describe an env-overlay switch plan for a run configuration, and
 * 2. Parse a one-shot "is ready, attach at X" announcement from the child's output.
 *
 * Add a new language runtime by implementing this interface.
 */
interface DebugRuntime {
    /** Stable runtime identifier. */
    val runtime: String

    /** Build the env-overlay switch plan. [SwitchPlan.NONE] means nothing to change. */
    fun createSwitchPlan(
        request: RunConfigurationRequest,
        bashEnv: Map<String, String>,
    ): SwitchPlan

    /** Project-root-aware variant. Default delegates to the bash-env-only [createSwitchPlan]. */
    fun createSwitchPlan(
        request: RunConfigurationRequest,
        bashEnv: Map<String, String>,
        projectRoot: Path,
        cwd: Path,
    ): SwitchPlan {
        // Runtimes that need no paths override only the two-argument form; cwd and projectRoot are
        // ignored here. Runtimes that depend on the project layout override this overload instead.
        return createSwitchPlan(request, bashEnv)
    }

    /**
     * Pull a known "debugger is ready" pattern out of run output. Returns null if no
     * announcement was seen on this chunk.
     */
    fun parseAnnouncement(line: String): Announcement?
}
