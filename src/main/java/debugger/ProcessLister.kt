package debugger

import com.altatix.client.response.DebugProcessEntryResponse
import java.nio.file.Path
import kotlin.comparisons.compareValues

/**
 * Parses `ps` output into [DebugProcessEntryResponse] rows, marking each line
 * that belongs to the debugged workspace so those sort to the top. Self is excluded.
 */
object ProcessLister {
  /** Sorts processes that belong to the workspace first. */
  private class WorkspaceFirstComparator : Comparator<DebugProcessEntryResponse> {
    override fun compare(
      left: DebugProcessEntryResponse,
      right: DebugProcessEntryResponse,
    ): Int = compareValues(right.workspace, left.workspace)
  }

  private class NameComparator(
    private val base: Comparator<DebugProcessEntryResponse>,
  ) : Comparator<DebugProcessEntryResponse> {
    override fun compare(
      left: DebugProcessEntryResponse,
      right: DebugProcessEntryResponse,
    ): Int {
      val byBase = base.compare(left, right)
      if (byBase != 0) return byBase
      return compareValues(left.name.lowercase(), right.name.lowercase())
    }
  }

  private class PidComparator(
    private val base: Comparator<DebugProcessEntryResponse>,
  ) : Comparator<DebugProcessEntryResponse> {
    override fun compare(
      left: DebugProcessEntryResponse,
      right: DebugProcessEntryResponse,
    ): Int {
      val byBase = base.compare(left, right)
      if (byBase != 0) return byBase
      return compareValues(left.pid, right.pid)
    }
  }

  /**
   * Lists live processes via `ps`, each marked against [workspace]; an empty
   * list when `ps` cannot be run or read.
   */
  fun listProcesses(workspace: Path?): List<DebugProcessEntryResponse> =
    try {
      val process =
        ProcessBuilder("ps", "-eo", "pid=,comm=,args=")
          .redirectErrorStream(true)
          .start()
      // The output is read to the end before waitFor, so ps never stalls on a full pipe while it
      // is being waited on.
      val text = process.inputStream.bufferedReader(Charsets.UTF_8).readText()
      process.waitFor()
      parseProcessList(text, workspace)
    } catch (e: Exception) {
      emptyList()
    }

  /** Parses `ps` output into rows, marking each against [workspace]. */
  fun parseProcessList(
    output: String,
    workspace: Path?,
  ): List<DebugProcessEntryResponse> {
    // Absolute and normalized, so the match uses one canonical spelling of the workspace path.
    val workspaceText = workspace?.toAbsolutePath()?.normalize()?.toString()
    val currentPid = ProcessHandle.current().pid()
    return output.lineSequence()
      .mapNotNull { line -> parseProcessLine(currentPid, workspaceText, line) }
      .toList()
      .sortedWith(PidComparator(NameComparator(WorkspaceFirstComparator())))
  }

  /** Parses one `ps -eo pid=,comm=,args=` line, or null when it should be skipped. */
  private fun parseProcessLine(
    currentPid: Long,
    workspaceText: String?,
    rawLine: String,
  ): DebugProcessEntryResponse? {
    val line = rawLine.trim()
    if (line.isEmpty()) return null
    val firstSpace = line.indexOfFirst(Char::isWhitespace)
    // Since the line is already trimmed, this only rejects a line with a single field, such as a
    // pid with no command.
    if (firstSpace <= 0) return null
    val pid = line.substring(0, firstSpace).toLongOrNull() ?: return null
    if (pid == currentPid) return null // never attach to self
    val afterPid = line.substring(firstSpace).trimStart()
    val commandEnd = afterPid.indexOfFirst(Char::isWhitespace)
    val command = if (commandEnd < 0) afterPid else afterPid.substring(0, commandEnd)
    // When there is no args field, the command itself stands in as args.
    val args = if (commandEnd < 0) command else afterPid.substring(commandEnd).trimStart()
    val name = command.substringAfterLast('/')
    val inWorkspace =
      workspaceText != null && (command.startsWith(workspaceText) || args.contains(workspaceText))
    return DebugProcessEntryResponse(pid, name, args, inWorkspace)
  }
}
