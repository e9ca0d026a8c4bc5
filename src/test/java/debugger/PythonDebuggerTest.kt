/*
 * Runs a real Python program under ExampleHost and drives it with text commands, checking attach,
 * line, conditional and exception breakpoints, pandas and numpy inspection, setting values,
 * stepping, run-to, pause and recorded walks. Each test first calls `open`, which writes the
 * program, three run configurations and a debugpy package that fails on import, builds the host,
 * and sends the given commands before `open py`, so breakpoints are in place before the run
 * starts. The program blocks on a `go` file, which lets a test choose when its second half runs.
 */
package debugger

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugTableResponse
import com.altatix.client.response.DebugVariablesResponse
import debugger.example.ExampleHost
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Python programs debugged through the example host with Debian's debugpy (/usr/bin/python3). */
internal class PythonDebuggerTest : HostTest() {
    /** `bare` runs with a debugpy that fails to import. */
    private fun open(vararg commands: String, go: Boolean = true) {
        Files.writeString(dir.resolve("app.py"), PROGRAM)
        // Without the `go` file the program waits after its first loop until a test creates it, so
        // later stops come only when the test allows them.
        if (go) Files.createFile(dir.resolve("go"))
        // This package sits on the `bare` configuration's PYTHONPATH ahead of any installed
        // debugpy, so importing debugpy there raises and that run cannot attach.
        Files.writeString(Files.createDirectories(dir.resolve("fake/debugpy")).resolve("__init__.py"), "raise ImportError\n")
        // `args` is pasted in raw, so callers pass JSON strings that are already quoted.
        fun config(id: String, args: String, path: String) =
            """{"id":"$id","launch":{"mode":"exec","executable":"/usr/bin/python3","args":[$args]},"env":{"PYTHONPATH":"$dir/$path"}}"""
        // `py` runs app.py, `loop` adds a last argument of loop so main spins writing `looping`,
        // and `bare` runs `-c pass` against the failing debugpy.
        Files.writeString(dir.resolve("run-configurations.json"),
            "[${config("py", "\"app.py\"", "lib")},${config("loop", "\"app.py\",\"loop\"", "lib")},${config("bare", "\"-c\",\"pass\"", "fake")}]")
        host = ExampleHost(dir, dir.resolve(".data"))
        (commands.toList() + "open py").forEach { ask(it) }
    }

    private fun line(marker: String) = PROGRAM.lines().indexOfFirst { "# $marker" in it } + 1
    private fun vars(ref: String) = (ask("variables $ref") as DebugVariablesResponse).variables
    /**
     * The window is row start, row count, column start and column count, as the assertions below
     * bear out; a null ref goes into the command as the text null.
     */
    private fun table(ref: String?, window: String) = (ask("table $ref $window") as DebugTableResponse).let { listOf(it.columns, it.rows) }
    private fun session(id: String) = host.client.observeSessions().value.firstOrNull { it.configurationId == id }

    @Test
    fun attachesWithTheBootstrapFirstOrShowsTheInstallNote() {
        open("lines app.py ${line("@call")}")
        assertEquals("python", until("attached") { session("py")?.takeIf { it.state == "attached" } }.runtime)
        val path = eval(pause().frames[0].id, "__import__('os').environ['PYTHONPATH']")!!
        // The bootstrap folder, python- plus twelve hex digits under .data, must come before the
        // configuration's own lib entry; the quotes come from Python's repr of the string.
        assertTrue(Regex("'${dir.resolve(".data")}/python-[0-9a-f]{12}:$dir/lib'").matches(path), path)
        ask("open bare")
        val note = until("the note") { session("bare")?.message }
        assertTrue(note.startsWith("Python is debugged with debugpy") && session("bare")!!.attached == 0, note)
    }

    @Test
    fun stopsAtLinesConditionsAndExceptionsAndHonoursOff() {
        // Because of the condition, the first stop is add(result, 1) inside the for loop: add(2,
        // 3) and add(result, 0) have b of 3 and 0.
        open("lines app.py ${line("@add")}", "condition app.py ${line("@add")} b == 1", go = false)
        val first = pause()
        assertEquals("breakpoint 1", "${first.reason} ${eval(first.frames[0].id, "b")}")
        assertTrue(runBlocking { host.client.listBreakpoints() }.all { it.verified })
        // Off, the line without its condition lets the rest of the loop pass; on again, it stops.
        listOf("condition app.py ${line("@add")}", "off true", "continue run-1").forEach { ask(it) }
        until("the loop's end") { dir.resolve("looped").takeIf(Files::exists) }
        until("no stop") { host.client.observePauses().value.takeIf { it.isEmpty() } }
        listOf("off false", "exceptions caught").forEach { ask(it) }
        // Releases the wait; add(0, 0) then meets the line breakpoint, now on again and without
        // its condition, so `a` reads 0.
        Files.createFile(dir.resolve("go"))
        assertEquals("0", eval(pause().frames[0].id, "a"))
        // With the add line disabled, outer(4) runs add(4, 1) to 10 without stopping and risky(10)
        // raises; caught exceptions are on, so the run stops even though main catches the error.
        listOf("enabled app.py ${line("@add")} false", "continue run-1").forEach { ask(it) }
        assertEquals("exception ValueError: too big: 10", pause().let { "${it.reason} ${it.message}" })
        // With only uncaught exceptions on, the caught ValueError passes, and risky(7) at the end
        // of main escapes to module level.
        listOf("exceptions uncaught", "continue run-1").forEach { ask(it) }
        val uncaught = pause().message!!
        assertTrue(uncaught.startsWith("ValueError") && uncaught.endsWith(": too big: 7"), uncaught)
    }

    @Test
    fun inspectsTablesEvaluatesSetsStepsRunsToAndPauses() {
        open("lines app.py ${line("@call")}")
        val stop = pause()
        assertEquals(listOf("main", "<module>"), stop.frames.map { it.name })
        // The locals are flattened; the other scopes are rows that expand in pages.
        val locals = vars(stop.frames[0].id)
        // `result` is missing because it is not bound until the @call line runs; Globals comes
        // last as an expandable row.
        assertEquals(listOf("arr", "frame", "items", "series", "Globals"), locals.map { it.name })
        val globals = ask("page ${locals.last().objectId} 0 2") as DebugVariablesResponse
        assertTrue(globals.variables.size == 2 && globals.totalCount > 2)
        val tables = locals.map { it.tableHandle }
        // Index 2 is `items`, a dict, which gets no table handle; the rest are arr, frame, series
        // and Globals in that order.
        assertEquals(null, tables[2])
        // This reads column b for two rows starting at row 1: the missing value comes back as
        // null, followed by 6.0.
        assertEquals(listOf(listOf("b"), listOf(listOf(null), listOf("6.0"))), table(tables[1], "1 2 1 1"))
        assertEquals(listOf(listOf("a"), listOf(listOf("1"), listOf("2"))), table(tables[3], "0 2 0 1"))
        // Row 2 of the 3 by 4 arange holds 8 to 11; asking for five rows from there yields only
        // that row, with columns 2 and 3 named by their index.
        assertEquals(listOf(listOf("2", "3"), listOf(listOf("10", "11"))), table(tables[0], "2 5 2 2"))
        assertEquals("4", eval(stop.frames[0].id, "len(frame) + 1"))
        ask("step ${stop.id} into")
        val inAdd = pause()
        assertEquals("add" to line("@add"), inAdd.frames[0].name to inAdd.frames[0].line)
        // The call sets `a` of add(2, 3) to 40, and the set reports the new value.
        assertEquals("40", (ask("set ${vars(inAdd.frames[0].id)[0].slot} 40") as DebugEvaluationResponse).result?.value)
        ask("step ${inAdd.id} over")
        assertEquals(line("@add") + 1, pause().frames[0].line)
        ask("step ${seen.last()} out")
        val back = pause()
        // The return is shown as a `(return) add` local: with a at 40 and b at 3, (40 + 3) * 2 =
        // 86.
        assertEquals("main" to "86", back.frames[0].name to vars(back.frames[0].id).first { it.name == "(return) add" }.value)
        // A breakpoint of the same file met on the way stops as one (debugpy numbers the file's
        // breakpoints anew when the run-to line is taken out); from there the run-to line is reached.
        ask("lines app.py ${line("@call")} ${line("@add")}")
        ask("run-to ${back.id} app.py ${line("@ret")}")
        assertEquals("breakpoint" to line("@add"), pause().let { it.reason to it.frames[0].line })
        ask("run-to ${seen.last()} app.py ${line("@ret")}")
        assertEquals("step" to line("@ret"), pause().let { it.reason to it.frames[0].line })
        ask("open loop")
        until("the loop") { dir.resolve("looping").takeIf(Files::exists) }
        val run = session("loop")!!.runId
        ask("pause $run")
        assertEquals("pause" to "main", pause().let { it.reason to it.frames[0].name })
        ask("continue $run")
        until("no stop of the loop") { host.client.observePauses().value.none { it.runId == run }.takeIf { it } }
    }

    @Test
    fun walkRecordsLinesChangesReturnsAndExceptionExits() {
        open("exceptions caught", "walk app.py ${line("@outer")}")
        @Suppress("UNCHECKED_CAST")
        val walk = until("a recording") { (ask("recordings") as List<DebugRecordingResponse>).firstOrNull() }
        val stops = walk.stops.map { "${it.kind} ${it.function}:${it.line} ${it.returnValue ?: it.exception ?: ""}".trim() }
        // add(4, 1) runs through its three lines and returns 10, after which control is back on
        // outer's second line.
        assertEquals(listOf("line outer:${line("@outer")}", "line add:${line("@add")}", "line add:${line("@add") + 1}",
            "line add:${line("@ret")}", "return add:${line("@ret")} 10", "line outer:${line("@outer") + 1}"), stops.take(6))
        // At the third stop `total` has just been given 5 by the @add line, so it is marked
        // changed.
        assertTrue(walk.stops[2].valueChanges.single { it.name == "total" }.changed)
        assertTrue("exception risky:${line("@raise")} ValueError: too big: 10" in stops, stops.toString())
        // risky(10) raises out of outer, so the recording ends on outer's exceptional exit rather
        // than a return.
        assertTrue(stops.last().startsWith("exception outer:${line("@outer") + 1} left without returning"), stops.toString())
    }

    private companion object {
        val PROGRAM = """
            import os, sys, time
            import numpy as np
            import pandas as pd

            def add(a, b):
                total = a + b  # @add
                total = total * 2
                return total  # @ret

            def risky(n):
                if n > 2:
                    raise ValueError("too big: %d" % n)  # @raise
                return n

            def outer(n):
                x = add(n, 1)  # @outer
                return risky(x)

            def main():
                while sys.argv[-1] == "loop":
                    open("looping", "w").close()
                    time.sleep(0.05)
                frame = pd.DataFrame({"a": [1, 2, 3], "b": [4.5, None, 6.0]})
                series = frame["a"]
                arr = np.arange(12).reshape(3, 4)
                items = {"k": [1, 2, 3]}
                result = add(2, 3)  # @call
                for i in range(4):
                    result = add(result, i)
                open("looped", "w").close()
                while not os.path.exists("go"):
                    time.sleep(0.05)
                add(0, 0)
                try:
                    outer(4)
                except ValueError:
                    pass
                risky(7)

            main()
        """.trimIndent() + "\n"
    }
}
