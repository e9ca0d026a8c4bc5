package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan

internal class RustLaunchAdapter : DebugRuntime {
    override val runtime: String = "rust"

    /**
     * For a `cargo run` launch whose cargo flags contain `-q`/`--quiet`, returns a plan
     * whose launch drops those flags; otherwise [SwitchPlan.NONE].
     */
    override fun createSwitchPlan(
        request: RunConfigurationRequest,
        env: Map<String, String>,
    ): SwitchPlan {
        val launch = request.launch
        // Matched by last path segment, so a full path to cargo also counts.
        val isCargoRun = launch.mode == "exec" &&
            launch.executable?.substringAfterLast('/') == "cargo" &&
            launch.args.firstOrNull() == "run"
        if (!isCargoRun) return SwitchPlan.NONE

        // Only cargo's own flags sit before `--`; anything after belongs to the
        // program and must be kept verbatim.
        val sep = launch.args.indexOf("--")
        val cargoPart = if (sep < 0) launch.args else launch.args.take(sep)
        // drop keeps the `--` itself in the program part, so ["run", "-q", "--", "-q"] becomes
        // ["run", "--", "-q"].
        val programPart = if (sep < 0) emptyList() else launch.args.drop(sep)
        // No quiet flag before `--` means nothing to change, so no new plan.
        if (cargoPart.none { it in QUIET_FLAGS }) return SwitchPlan.NONE

        return SwitchPlan(
            launch = launch.copy(args = cargoPart.filterNot { it in QUIET_FLAGS } + programPart),
        )
    }

    override fun parseAnnouncement(line: String): Announcement? {
        val match = RUNNING_PATTERN.find(line) ?: return null
        val command = match.groupValues[1].trim()
        // A capture of only spaces trims to blank and gives null.
        return command.takeIf { it.isNotBlank() }?.let(Announcement::Attach)
    }

    private companion object {
        val QUIET_FLAGS = setOf("-q", "--quiet")
        // Matches cargo's "Running `<command>`" line and captures the command.
        val RUNNING_PATTERN = Regex("""^\s*Running `([^`]+)`\s*$""")
    }
}
