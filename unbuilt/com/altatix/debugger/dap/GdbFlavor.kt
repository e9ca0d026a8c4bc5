/*
 * Converts one of three session modes (launch, attach to a process, or open a core dump) into the
 * argument map that a "gdb" debug adapter receives. The request kind is fixed at "launch" whatever
 * the mode, no exception-break filters are offered, and break commands come from
 * BreakCommands.gdb.
 */
package com.altatix.debugger.dap

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.debugger.ExceptionBreaks
import debugger.expr.BreakCommands
import debugger.expr.DebugFlavor
import java.nio.file.Path

class GdbFlavor(private val mode: Mode) : DebugFlavor {
    sealed interface Mode {
        data class Launch(
            val definition: RunConfigurationRequest,
            val cwd: Path,
        ) : Mode

        data class Attach(
            val pid: Long,
            val program: Path? = null,
        ) : Mode

        data class CoreDump(
            val program: Path,
            val coreFile: Path,
        ) : Mode
    }

    override val adapter: String = "gdb"
    override val request: String = "launch"
    override val breaks: Set<String> = emptySet()

    /**
     * In launch mode the executable must be non-null and is resolved against cwd, so cwd /w with
     * executable ../bin/app yields /bin/app; arguments are joined with single spaces.
     */
    override fun buildLaunchArguments(): Map<String, Any?> = when (val mode = mode) {
        is Mode.Launch -> mapOf(
            // Resolve the program against the top-level cwd.
            "program" to mode.cwd
                .resolve(mode.definition.launch.executable!!)
                .normalize()
                .toString(),
            "arguments" to mode.definition.launch.args.joinToString(" "),
            "cwd" to mode.cwd.toString(),
            "env" to mode.definition.env,
            "stopAtBeginningOfMainSubprogram" to false,
        )

        is Mode.Attach -> buildMap {
            put("pid", mode.pid)
            // The program path is sent only when the caller gave one; otherwise just the pid goes
            // out.
            mode.program?.let { put("program", it.toAbsolutePath().normalize().toString()) }
        }

        is Mode.CoreDump -> {
            // A core dump runs from the program's own directory, falling back to "." when the
            // normalized path has no parent.
            val cwd = mode.program.toAbsolutePath().normalize().parent?.toString() ?: "."
            mapOf(
                "program" to mode.program.toAbsolutePath().normalize().toString(),
                "cwd" to cwd,
                "coreFile" to mode.coreFile.toAbsolutePath().normalize().toString(),
            )
        }
    }

    override fun toBreakCommands(breaks: ExceptionBreaks, filters: Set<String>): List<String> =
        BreakCommands.gdb(breaks, filters)
}
