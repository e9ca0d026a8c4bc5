/*
 * Drives real Go programs under Delve through ExampleHost. start writes a module, a program and a
 * test into the test folder, plus run configurations with the debugger attached. Each test then
 * opens a configuration and checks stops, evaluation, stepping, exception breaks, detaching and
 * the end of the run. The last two tests call GoRunLauncher and GoDebugAdapter directly: how go
 * run and go test launches become dlv commands, which launches are refused or left alone, which
 * announcement lines count, and how exception-break choices map to Delve's filters.
 */
package debugger

import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.request.RunLaunch
import com.altatix.client.response.BreakpointResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugVariablesResponse
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.runtime.Announcement
import com.altatix.debugger.runtime.SwitchPlan
import debugger.example.ExampleHost
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Go programs debugged through the example host under Delve (Debian's golang-go and delve). */
internal class GoDebugTest : HostTest() {
    /**
     * The loop runs 20 times, 200 ms apart; safe panics and recovers whenever i % 3 is 2, and the
     * argument boom adds an unrecovered panic at i = 3.
     */
    private val main = """
        package main

        import (
        	"fmt"
        	"os"
        	"time"
        )

        func work(i int) int {
        	total := i * 2
        	fmt.Println("tick", i, total)
        	return total
        }

        func safe(i int) {
        	defer func() { recover() }()
        	if i%3 == 2 {
        		panic("caught")
        	}
        }

        func main() {
        	for i := 0; i < 20; i++ {
        		work(i)
        		safe(i)
        		if os.Args[1] == "boom" && i == 3 {
        			panic("boom")
        		}
        		time.Sleep(200 * time.Millisecond)
        	}
        }
    """
    private val work = 10
    private val safe = 25

    private fun start(vararg launches: Pair<String, String>) {
        Files.writeString(dir.resolve("go.mod"), "module example.com/app\n\ngo 1.16\n")
        Files.writeString(dir.resolve("main.go"), main.trimIndent())
        Files.writeString(dir.resolve("main_test.go"),
            "package main\n\nimport \"testing\"\n\nfunc TestX(t *testing.T) {\n\tif work(21) != 42 {\n\t\tt.Fatal()\n\t}\n}\n")
        // The build cache sits under the system temp folder so runs share it, GOPATH stays inside
        // the test folder, and -mod=mod lets the go command update module files.
        val env = """{"GOCACHE":"${System.getProperty("java.io.tmpdir")}/go-test-cache","GOPATH":"$dir/gopath","GOFLAGS":"-mod=mod"}"""
        // Every configuration gets the same environment and attachDebugger true.
        Files.writeString(dir.resolve("run-configurations.json"), launches.joinToString(",", "[", "]") { (id, launch) ->
            """{"id":"$id","launch":$launch,"env":$env,"attachDebugger":true}"""
        })
        host = ExampleHost(dir, dir.resolve(".data"))
    }

    @Test
    fun goRunStopsStepsAndDetaches() {
        // The argument calm keeps os.Args[1] away from boom, so this run never panics unrecovered.
        start("run" to """{"mode":"exec","executable":"go","args":["run",".","calm"]}""")
        ask("lines main.go $work")
        // With i == 1 the first stop is work's second call, and the evaluations below read 1.
        ask("condition main.go $work i == 1")
        ask("open run")
        val first = pause()
        assertEquals("breakpoint" to work, first.reason to first.frames[0].line)
        assertTrue((ask("breakpoints") as List<BreakpointResponse>).single().verified)
        val frame = first.frames[0].id
        assertEquals("1", eval(frame, "i"))
        assertEquals("\"calm\"", eval(frame, "os.Args[1]"))
        // Setting work's parameter i to 5 before stepping over makes total 5 * 2 = 10 on the next
        // line.
        val slot = (ask("variables $frame") as DebugVariablesResponse).variables.first { it.name == "i" }.slot
        ask("set $slot 5")
        ask("step ${first.id} over")
        val stepped = pause()
        assertEquals("step" to work + 1, stepped.reason to stepped.frames[0].line)
        assertEquals("10", eval(stepped.frames[0].id, "total"))
        // Runs to the safe(i) call in main without a breakpoint there.
        ask("run-to ${stepped.id} main.go $safe")
        assertEquals(safe, pause().frames[0].line)
        // every panic stops through runtime.gopanic while caught exceptions are on
        ask("lines main.go")
        // With caught exceptions on, the next recovered panic in safe stops inside
        // runtime.gopanic.
        ask("exceptions caught")
        ask("continue run-1")
        val panic = pause()
        assertEquals("exception" to "runtime.gopanic", panic.reason to panic.frames[0].name)
        ask("exceptions none")
        ask("continue run-1")
        ask("pause run-1")
        // With exceptions off, the explicit pause request is the only thing that stops the
        // program.
        assertEquals("pause", pause().reason)
        // detached, the program runs on without its breakpoints
        ask("lines main.go $work")
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped for an autoflushing stream to read the program's output, and
        // restored in finally.
        System.setOut(PrintStream(out, true))
        try {
            ask("detach run-1")
            // Three or more "tick" lines split the output into more than three parts.
            until("ticks after the detach") { out.toString().split("tick").size.takeIf { it > 3 } }
        } finally {
            System.setOut(stdout)
        }
        // No pause is left after the detach.
        assertEquals(emptyList<DebugPauseResponse>(), host.client.observePauses().value)
        // and when it ends, so does the run: Delve does not stay behind
        ended("run-1")
    }

    @Test
    fun goRunInShellStopsOnUnrecoveredPanicThenEnds() {
        // A shell go run with boom reaches the unrecovered panic at i = 3.
        start("sh" to """{"mode":"shell","command":"go run main.go boom"}""")
        ask("open sh")
        val panic = pause()
        assertEquals("exception", panic.reason)
        assertTrue(panic.message!!.contains("boom"), panic.message)
        ask("continue run-1")
        ended("run-1")
    }

    @Test
    fun goTestRunsUnderDlvTestAndAllPackagesGetANote() {
        // Two configurations: one test package with -run, and the ./... pattern that names several
        // packages.
        start("t" to """{"mode":"exec","executable":"go","args":["test","-run","TestX","."]}""",
            "all" to """{"mode":"exec","executable":"go","args":["test","./..."]}""")
        ask("lines main.go $work")
        ask("open t")
        val stop = pause()
        // frames[1] is the test function that called work; its name is package-qualified, so only
        // the part after the last dot is compared.
        assertEquals("TestX", stop.frames[1].name.substringAfterLast('.'))
        // TestX calls work(21), so i reads 21.
        assertEquals("21", eval(stop.frames[0].id, "i"))
        ask("continue run-1")
        ended("run-1")
        ask("open all")
        // The ./... configuration is refused at launch, and its ended run carries the note.
        assertTrue(ended("run-2").message!!.contains("one Go test package"))
    }

    @Test
    fun switchPlanRewritesGoRunAndGoTestToDelve() {
        val dlv = Path.of("/opt/dlv")
        // Builds a switch plan with a fixed Delve path, or none when delve is null.
        fun plan(launch: RunLaunch, delve: Path? = dlv) =
            GoRunLauncher(dir) { delve }.createSwitchPlan(RunConfigurationRequest("n", "", launch), emptyMap())
        val common = listOf("--headless", "--listen=127.0.0.1:0", "--api-version=2", "--accept-multiclient")
        // The build flags -tags "a b" move into one --build-flags word, and the program's
        // arguments x -v follow --.
        val run = plan(RunLaunch("exec", "/usr/lib/go/bin/go", listOf("run", "-tags", "a b", ".", "x", "-v"))).launch!!
        assertEquals("/opt/dlv", run.executable)
        // The first six words are dlv's subcommand, the package and the four common flags.
        assertEquals(listOf("debug", ".") + common, run.args.take(6))
        assertTrue("--build-flags=-tags 'a b'" in run.args, run.args.toString())
        assertEquals(listOf("--", "x", "-v"), run.args.takeLast(3))
        val test = plan(RunLaunch("shell", command = "go test -run TestX ./pkg")).launch!!.command!!
        // For a shell launch the rewritten command is one string, and the test flag -run becomes
        // -test.run after --.
        assertTrue(test.startsWith("/opt/dlv test ./pkg " + common.joinToString(" ")), test)
        assertTrue(test.endsWith(" -- -test.run TestX"), test)
        // the notes: several packages, several folders, no Delve
        assertTrue(plan(RunLaunch("exec", "go", listOf("test", "./..."))).error!!.contains("one Go test package"))
        assertTrue(plan(RunLaunch("exec", "go", listOf("run", "a.go", "b/c.go"))).error!!.contains("several folders"))
        assertTrue(plan(RunLaunch("shell", command = "go run ."), delve = null).error!!.contains("not installed"))
        // anything else runs unchanged, without looking for Delve
        for (other in listOf(RunLaunch("exec", "go", listOf("build", ".")), RunLaunch("shell", command = "go run . | tee log"),
            RunLaunch("exec", "python3", listOf("run")))) {
            // The Delve lookup throws if called, so each of these plans is proven to come back as
            // NONE without it.
            assertEquals(SwitchPlan.NONE, GoRunLauncher(dir) { error("looked up") }.createSwitchPlan(RunConfigurationRequest(launch = other), emptyMap()))
        }
    }

    @Test
    fun announcementAndPanicFilters() {
        val launcher = GoRunLauncher(dir) { null }
        assertEquals(Announcement.Attach("40123"), launcher.parseAnnouncement("API server listening at: 127.0.0.1:40123"))
        for (line in listOf("DAP server listening at: 127.0.0.1:40123", "API server listening at: 0.0.0.0:40123", "tick 1"))
            assertNull(launcher.parseAnnouncement(line), line)
        val adapter = GoDebugAdapter()
        val offered = setOf("unrecovered-panic", "other")
        // Uncaught keeps only unrecovered-panic from the offered filters, while caught alone
        // matches none of them.
        assertEquals(listOf("unrecovered-panic"), adapter.filterExceptionBreaks(ExceptionBreaks(uncaught = true), offered))
        assertEquals(emptyList<String>(), adapter.filterExceptionBreaks(ExceptionBreaks(caught = true), offered))
        // The runtime.gopanic break for caught exceptions, as used in the first test, comes from
        // the defaults, not the offered filters.
        assertEquals(listOf("runtime.gopanic"), adapter.defaultExceptionBreaks(ExceptionBreaks(caught = true)))
        assertEquals(emptyList<String>(), adapter.defaultExceptionBreaks(ExceptionBreaks(uncaught = true)))
    }
}
