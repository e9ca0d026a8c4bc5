/*
 * Exercises DebugSessionManager end to end through ExampleHost, which takes text commands and
 * answers with response objects or status maps. A real Java program is compiled into a temporary
 * folder and launched by a shell run configuration. The tests check breakpoint rules and their
 * survival across hosts on the same data folder, and walk recordings moving into history. They
 * also cover session reopen and detach, the recording cap and hit counts, how LineResolver reads
 * source lines, and DebugpyInstaller failing when the download cannot connect.
 */
package debugger

import com.altatix.client.response.BreakpointResponse
import com.altatix.client.response.DebugHistoryEntryResponse
import com.altatix.client.response.DebugProcessEntryResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugSessionResponse
import com.altatix.debugger.DebugLimits
import debugger.example.ExampleHost
import debugger.example.ExampleRunner
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.FileTime
import javax.tools.ToolProvider
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DebugSessionManagerTest {
    // Line 3 is the walked line; the JDWP agent runs with suspend=n, so the program waits first.
    private val program = """
        public class Walk {
            static int square(int n) {
                int r = n * n;
                return r;
            }
            public static void main(String[] args) throws Exception {
                Thread.sleep(2000);
                int total = 0;
                for (int i = 1; i <= 3; i++) total += square(i);
                System.out.println("total " + total);
                Thread.sleep(60000);
            }
        }
    """.trimIndent()

    /** A folder with Walk compiled and one shell configuration, `walk`, whose output goes to out.txt too. */
    private fun folder(dir: Path): Path {
        // createDirectories returns the folder, so the source lands at app/Walk.java.
        val src = Files.writeString(Files.createDirectories(dir.resolve("app")).resolve("Walk.java"), program)
        // -g keeps line numbers and local variable tables in Walk.class; a return of 0 means the
        // compile succeeded.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-g", src.toString()))
        // The configuration sits beside the class file in app, the folder each test hands to
        // ExampleHost; 2>&1 sends stderr through tee as well, so out.txt collects both of the
        // program's streams.
        Files.writeString(src.resolveSibling("run-configurations.json"),
            """[{"id":"walk","launch":{"mode":"shell","command":"java -cp ${src.parent} Walk 2>&1 | tee out.txt"}}]""")
        return src.parent
    }

    /**
     * answer suspends, so each command runs to completion on the calling test thread.
     */
    private fun ExampleHost.ask(line: String): Any? = runBlocking { answer(line) }

    private fun until(what: String, ok: () -> Boolean) {
        // Checks ok every 100 ms and fails the test with the waited-for label after 30 s.
        val end = System.currentTimeMillis() + 30_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "waited 30 s for $what" }
            Thread.sleep(100)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> ExampleHost.poll(line: String, ok: (T) -> Boolean): T {
        // Waits until the answer, cast to T, passes ok, then asks once more and returns that newer
        // answer.
        until(line) { ok(ask(line) as T) }
        return ask(line) as T
    }

    @Suppress("UNCHECKED_CAST")
    private fun ExampleHost.breakpoints(line: String = "breakpoints") = ask(line) as List<BreakpointResponse>
    /**
     * Refused commands answer with a map whose status entry holds a code such as 400 or 404.
     */
    private fun ExampleHost.status(line: String) = (ask(line) as Map<*, *>)["status"]

    @Test
    fun breakpointsFollowTheirRulesAndComeBackAfterARestart(@TempDir dir: Path) {
        val app = folder(dir)
        ExampleHost(app, dir.resolve("data")).use { host ->
            assertEquals(listOf(3, 9), host.breakpoints("lines ./Walk.java 9 3 3 0 -1").map { it.line })
            assertEquals("int r = n * n;", host.breakpoints()[0].code)
            host.ask("walk Walk.java 3 hold")
            host.ask("condition Walk.java 9 i > 1")
            host.ask("enabled Walk.java 9 false")
            // Lines that stay keep their mode, hold, condition and enabled flag.
            host.ask("lines Walk.java 3 9 10")
            assertEquals(400, host.status("walk Walk.java 0"))
            assertEquals(400, host.status("mode Walk.java 3 stop"))
            assertEquals(400, host.status("lines ../Walk.java 3"))
            assertEquals(400, host.status("lines ${app.resolve("Walk.java")} 3"))
            assertEquals(400, host.status("condition sub\\..\\..\\Walk.java 3 x"))
        }
        ExampleHost(app, dir.resolve("data")).use { host ->
            val kept = host.breakpoints()
            assertEquals(listOf(3, 9, 10), kept.map { it.line })
            assertEquals(listOf("walk" to true, "pause" to false), kept.take(2).map { it.mode to it.hold })
            assertEquals(listOf(null to true, "i > 1" to false), kept.take(2).map { it.condition to it.enabled })
            // A lines command with no numbers clears the file's breakpoints.
            assertEquals(emptyList<BreakpointResponse>(), host.breakpoints("lines Walk.java"))
        }
        // A third host finds nothing, so the clearing was saved too.
        ExampleHost(app, dir.resolve("data")).use { assertEquals(emptyList<BreakpointResponse>(), it.breakpoints()) }
    }

    @Test
    fun walkRecordingsAreKeptInTheHistoryAcrossARestartUntilForgotten(@TempDir dir: Path) {
        val app = folder(dir)
        val first = ExampleHost(app, dir.resolve("data")).use { host ->
            host.ask("walk Walk.java 3")
            host.ask("open walk")
            // The program sleeps 2 s before its loop, which leaves time for the walk breakpoint to
            // be in place before square runs.
            val recorded = host.poll<List<DebugRecordingResponse>>("recordings") { it.size == 3 }
            val walked = host.breakpoints().single()
            assertTrue(walked.verified)
            assertEquals(3, walked.hits)
            // A single recording looked up by id equals its entry in the list.
            assertEquals(recorded[0], host.ask("recording ${recorded[0].id}"))
            recorded.last()
        }
        ExampleHost(app, dir.resolve("data")).use { host ->
            assertEquals(emptyList<DebugRecordingResponse>(), host.ask("recordings"))
            // The new host starts with no live recordings, but the history on disk still holds the
            // three walks.
            @Suppress("UNCHECKED_CAST") val history = host.ask("history") as List<DebugHistoryEntryResponse>
            // The outcomes are square's results for 1, 2 and 3.
            assertEquals(setOf("returns 1", "returns 4", "returns 9"), history.map { it.outcome }.toSet())
            assertEquals(first, host.ask("recording ${first.id}"))
            // forget empties the history, after which the recording lookup answers 404.
            host.ask("forget")
            assertEquals(emptyList<Any>(), host.ask("history"))
            assertEquals(404, host.status("recording ${first.id}"))
        }
    }

    @Test
    fun sessionsReopenDetachAndListTheFoldersProcessesFirst(@TempDir dir: Path) {
        val app = folder(dir)
        ExampleHost(app, dir.resolve("data")).use { host ->
            val started = host.ask("open walk") as DebugSessionResponse
            assertEquals("starting", started.state)
            // Polled until the single session reports attached.
            host.poll<List<DebugSessionResponse>>("sessions") { it.single().state == "attached" }
            // Opening the same configuration again returns the existing run rather than starting
            // another.
            assertEquals(started.runId, (host.ask("open walk") as DebugSessionResponse).runId)

            @Suppress("UNCHECKED_CAST") val rows = host.ask("processes") as List<DebugProcessEntryResponse>
            // The workspace's own processes come first and include the Walk program; the test JVM
            // itself is never listed.
            assertTrue(rows.first().workspace && rows.takeWhile { it.workspace }.any { it.args.contains("Walk") })
            assertTrue(rows.none { it.pid == ProcessHandle.current().pid() })

            // detach answers a list holding the one detached session, whose message starts with
            // "Stopped debugging".
            val detached = (host.ask("detach ${started.runId}") as List<*>).single() as DebugSessionResponse
            assertEquals("detached", detached.state)
            assertTrue(detached.message!!.startsWith("Stopped debugging"))
            // The program runs on, and its agent's next announcement is not attached again.
            until("the program's output") { Files.readString(app.resolve("out.txt")).contains("total 14") }
            Thread.sleep(1000)
            // out.txt shows two agent announcements, the one at launch and the next after the
            // detach. The one-second sleep leaves time for a reattach that must not happen, and
            // the run itself stays running.
            assertEquals(2, Files.readString(app.resolve("out.txt")).split("Listening for transport").size - 1)
            assertEquals("running", host.runner.runs().value.single().state)
            // Stopping the run through the runner ends the session as well.
            host.runner.runs().value.single().let { runBlocking { host.runner.stop(it.id) } }
            host.poll<List<DebugSessionResponse>>("sessions") { it.single().state == "ended" }
        }
    }

    @Test
    fun recordingsAreListedNewestFirstOnePerIdCappedAndCountedAsHits(@TempDir dir: Path) {
        Files.writeString(dir.resolve("a.py"), "x = 1\ny = 2\n")
        // DebugLimits(recordings = 2) caps the listed recordings at two.
        val manager = DebugSessionManager(ExampleRunner(), { dir }, { listOf("a.py") }, limits = DebugLimits(recordings = 2))
        val sink = RecordingSink(manager)
        fun rec(id: String, at: Long) = DebugRecordingResponse(id, "run-1", "a.py", 2, "f", thread = "main", state = "recorded", stops = emptyList(), startedAt = at)
        runBlocking {
            manager.setBreakpoints("a.py", listOf(2))
            // Ids a, b, a, c arrive with startedAt 1 to 4: the second a replaces the first, and
            // the cap then drops b, the oldest left.
            listOf(rec("a", 1), rec("b", 2), rec("a", 3), rec("c", 4)).forEach(sink::onRecordingUpdate)
            assertEquals(listOf("c" to 4L, "a" to 3L), manager.listRecordings().map { it.id to it.startedAt })
            val breakpoint = manager.listBreakpoints().single()
            // hits is 2, the number of recordings kept, and lastHitAt is the newest startedAt, 4.
            assertEquals(2 to 4L, breakpoint.hits to breakpoint.lastHitAt)
            assertEquals("y = 2", breakpoint.code)
        }
        manager.close()
    }

    @Test
    fun lineDescriptionsFollowTheFileAndStayInsideTheFolder(@TempDir dir: Path) {
        val file = Files.writeString(Files.createDirectories(dir.resolve("root")).resolve("a.kt"), "val a = 1\n  fun f() = 2  \n")
        Files.writeString(dir.resolve("outside.kt"), "secret\n")
        val resolver = LineResolver({ dir.resolve("root") }, object : SymbolResolver {
            override fun symbolAt(file: String, line: Int): String? = null
            override fun nameAt(file: String, line: Int) = "f".takeIf { line == 2 }
        })
        assertEquals("fun f() = 2" to "f", resolver.resolve("a.kt", 2).let { it.code to it.function })
        Files.writeString(file, "val a = 1\nval b = 3\n")
        Files.setLastModifiedTime(file, FileTime.fromMillis(Files.getLastModifiedTime(file).toMillis() + 5000))
        assertEquals("val b = 3", resolver.resolve("a.kt", 2).code)
        // A path leaving the root gives no code even though the file exists.
        assertNull(resolver.resolve("../outside.kt", 1).code)
        assertNull(resolver.resolve("a.kt", 3).code)
        assertNull(resolver.resolve("a.kt", 0).code)
    }

    @Test
    fun anOfflineInstallOfTheBundledReleaseAnswers503AndKeepsNothing(@TempDir dir: Path) {
        // The bundled release points at the debugpy wheel for its own version and carries a
        // 64-character SHA-256 hex digest.
        val bundled = DebugpyInstaller(dir).release
        assertTrue(bundled.url.path.endsWith("/debugpy-${bundled.version}-py2.py3-none-any.whl") && bundled.sha256.length == 64)
        // Binds a loopback port and closes it at once, so the URL below names a port with nothing
        // listening.
        val closed = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
        val offline = DebugpyInstaller(dir, bundled.copy(url = URI("http://127.0.0.1:$closed/debugpy.whl")))
        // The failed download surfaces as a LaunchException with status 503 and a message asking
        // the user to check the connection.
        val error = assertThrows(LaunchException::class.java) { runBlocking { offline.ensureInstalled { _, _ -> } } }
        assertEquals(503 to "debugpy could not be downloaded: check the connection and try again.", error.statusCode to error.message)
        // The install folder stays empty after the failure.
        assertEquals(0L, Files.list(dir).use { it.count() })
    }
}
