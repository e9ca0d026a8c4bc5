package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.debugger.go.GoRunWords
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Runs a Go entry under Delve.
 */
class GoRunLauncher(
  private val dataDir: Path,
  private val delvePathProvider: () -> Path?,
) : DebugRuntime {
  override val runtime: String = "go"

  /**
   * Only Delve's exact loopback listen line matches, and its port digits become the attach target.
   */
  override fun parseAnnouncement(line: String): Announcement? =
    listenPattern.find(line)?.let { Announcement.Attach(it.groupValues[1]) }

  override fun createSwitchPlan(
    request: RunConfigurationRequest,
    env: Map<String, String>,
  ): SwitchPlan {
    val launch = request.launch

    // A launch that is not `go run` or `go test` gets NONE and runs unchanged.
    val (verb, words) = parseGoCommand(launch)
      ?: return SwitchPlan.NONE

    // Delve is looked up only after the launch is known to be Go, so other runs never need it.
    val delve = delvePathProvider()
      ?: return SwitchPlan(
        error = "Go is debugged with Delve, which is not installed. Install it in Settings \u203a Languages \u203a Go, then run it again.",
      )

    val parsed =
      if (verb == "test") {
        GoRunWords.parseTestArgs(words)
          ?: return SwitchPlan(
            error = "Delve debugs one Go test package at a time (pass a single package like `.` or `./pkg`, not `./...`).",
          )
      } else {
        GoRunWords.parseRunArgs(words)
          ?: return SwitchPlan(
            error = "Go is debugged when the runner's command is `go run` with a package or a folder's .go files; this one names files of several folders.",
          )
      }

    // The binary's folder is keyed by the request's name, cwd and target, so reruns of one
    // configuration reuse the same folder.
    val binary = resolveBinaryPath(request, parsed.target)

    val delveArgs = buildList {
      // `go test` maps to `dlv test`, and `go run` maps to `dlv debug`.
      add(if (verb == "test") "test" else "debug")
      add(parsed.target)
      add("--headless")
      // Port 0 lets the system pick a free port; Delve announces it on its output.
      add("--listen=127.0.0.1:0")
      add("--api-version=2")
      add("--accept-multiclient")
      // No --continue (`dlv test` has none): the program waits, halted, for the attach's
      // configurationDone, which Delve refuses once --continue has set it running.
      add("--output=$binary")
      if (parsed.buildFlags.isNotEmpty()) {
        // All build flags travel as one value, so each flag is quoted to keep a flag that holds
        // spaces intact.
        add("--build-flags=" + parsed.buildFlags.joinToString(" ") { quoteArg(it) })
      }

      if (parsed.programArgs.isNotEmpty()) {
        // The "--" keeps the program's own arguments from being read as Delve options.
        add("--")
        addAll(parsed.programArgs)
      }
    }
    val rewrittenLaunch =
      if (launch.mode == "shell") {
        // Shell mode runs one command line, so Delve and its arguments are quoted into it.
        launch.copy(command = BashCommandParser.quoteArgs(listOf(delve.toString()) + delveArgs))
      } else {
        launch.copy(executable = delve.toString(), args = delveArgs)
      }

    return SwitchPlan(launch = rewrittenLaunch)
  }

  /**
   * The `go` verb (`run` or `test`) and the words after it, or null when the
   * launch is not a `go run` or `go test`.
   */
  private fun parseGoCommand(launch: RunLaunch): Pair<String, List<String>>? =
    when (launch.mode) {
      "exec" -> {
        val verb = launch.args.firstOrNull()
        // The executable is matched by its last path segment, so `/usr/local/go/bin/go` also
        // counts.
        if (launch.executable?.substringAfterLast('/') == "go" && (verb == "run" || verb == "test")) {
          verb to launch.args.drop(1)
        } else {
          null
        }
      }
      "shell" -> {
        launch.command?.let { parseShellGoCommand(it) }
      }
      else -> null
    }

  /**
   * Splits a shell command line and picks out `go run` or `go test` with its words.
   */
  private fun parseShellGoCommand(command: String): Pair<String, List<String>>? {
    val tokens = BashCommandParser.parseArgs(command) ?: return null
    val verb = tokens.getOrNull(1) ?: return null
    if (tokens.getOrNull(0) != "go" || (verb != "run" && verb != "test")) {
      return null
    }

    return verb to tokens.drop(2)
  }

  private fun resolveBinaryPath(
    request: RunConfigurationRequest,
    target: String,
  ): Path {
    // Keeping 12 hex characters keeps the first 48 bits of the SHA-256, which gives a folder like
    // `go/<12 hex chars>`.
    val digest =
      HexFormat.of()
        .formatHex(
          MessageDigest.getInstance("SHA-256")
            .digest("${request.name}\n${request.cwd}\n$target".toByteArray(Charsets.UTF_8)),
        )
        .take(12)

    val directory = dataDir.resolve("go").resolve(digest)
    Files.createDirectories(directory)
    return directory.resolve("debug_bin")
  }

  /**
   * Wraps an argument in single quotes when it holds whitespace or a quote;
   * single quotes inside it are dropped.
   */
  private fun quoteArg(arg: String): String {
    val needsQuotes = arg.any { it.isWhitespace() || it == '"' || it == '\'' }
    if (!needsQuotes) {
      return arg
    }

    return "'${arg.replace("'", "")}'"
  }

  companion object {
    private val listenPattern = Regex("^API server listening at: 127\\.0\\.0\\.1:(\\d+)$")
  }
}
