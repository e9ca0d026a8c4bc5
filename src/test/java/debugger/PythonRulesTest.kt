/*
 * Tests Python rules in isolation: the launch environment rewrite, announcement parsing, exception
 * filters and table expressions. It also drives DapConnection and DapSession against a scripted
 * adapter on a loopback socket. Peer owns the server side: it reads each framed message the client
 * sends, queues it in `received`, and replies to requests from its answer function. A test can
 * therefore both script the replies and wait for what the client sent.
 */
package debugger

import com.altatix.client.Json
import com.altatix.client.request.RunConfigurationRequest
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.ExceptionBreaks
import com.altatix.debugger.StepAction
import com.altatix.debugger.runtime.Announcement
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import tools.jackson.databind.JsonNode

/** Python's launch rewrite, filters and tables; the DAP connection and session against an adapter played over a loopback socket. */
class PythonRulesTest {
    /** The adapter: answers each request with [answer]'s body (false refuses it, Unit leaves it unanswered). */
    private class Peer(answer: (String, JsonNode) -> Any) {
        /**
         * Port 0 lets the system pick a free port; a backlog of one holds the client's connection
         * until the accept below.
         */
        private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        /**
         * Properties initialise in order, so the client connects first and the following accept
         * returns its socket.
         */
        val connection = DapConnection.connectTcp(server.localPort, "peer")
        val socket = server.accept()!!
        /**
         * Holds every message from the client, responses as well as requests, for awaitRequest and
         * for tests that look for a refusal.
         */
        val received = LinkedBlockingQueue<JsonNode>()

        init {
            thread(isDaemon = true) {
                val input = socket.getInputStream().buffered()
                while (true) {
                    val header = StringBuilder()
                    // Reads the header byte by byte until a blank CRLF line; a read error or end
                    // of stream ends the reader thread.
                    while (!header.endsWith("\r\n\r\n")) header.append(runCatching { input.read() }.getOrDefault(-1).takeIf { it >= 0 }?.toChar() ?: return@thread)
                    // The length is every digit in the header taken together, so only
                    // Content-Length may hold digits; for example `Content-Length: 42` reads 42
                    // bytes of body.
                    val message = Json.mapper.readTree(input.readNBytes(header.filter(Char::isDigit).toString().toInt())).also { received.add(it) }
                    if (message["type"].asString() != "request") continue
                    // An answer of Unit sends nothing, which leaves the client's request pending.
                    val body = answer(message["command"].asString(), message["arguments"]).takeIf { it != Unit } ?: continue
                    // An answer of false becomes a failed response whose error format reads `no
                    // <command>`, and the client surfaces that as its message; any other answer is
                    // sent as the body.
                    send(mapOf("type" to "response", "request_seq" to message["seq"].asInt(), "success" to (body != false),
                        "body" to (body.takeIf { it != false } ?: mapOf("error" to mapOf("format" to "no ${message["command"].asString()}")))))
                }
            }
        }

        /**
         * Each chunk is flushed and followed by a 30 ms pause, so split headers and bodies tend to
         * reach the client in separate reads.
         */
        fun write(vararg chunks: String) = chunks.forEach {
            socket.getOutputStream().apply { write(it.toByteArray()); flush() }
            Thread.sleep(30)
        }
        /**
         * Content-Length counts UTF-8 bytes, not characters, which matters for non-ASCII text such
         * as `hé`.
         */
        fun send(message: Map<String, Any?>) = Json.write(message).let { write("Content-Length: ${it.toByteArray().size}\r\n\r\n$it") }
        fun event(name: String, body: Any) = send(mapOf("type" to "event", "event" to name, "body" to body))
        /**
         * Skips other messages; poll returns null after five idle seconds, which ends the sequence
         * and makes first throw.
         */
        fun awaitRequest(command: String) =
            generateSequence { received.poll(5, TimeUnit.SECONDS) }.first { it["command"]?.asString() == command }
    }

    @Test
    fun framesRequestsEventsRefusalsAndSplitHeaders() {
        // The peer answers threads, leaves `never` unanswered and refuses every other command.
        val peer = Peer { command, _ -> when (command) { "threads" -> mapOf("threads" to listOf(mapOf("id" to 1))); "never" -> Unit; else -> false } }
        val events = LinkedBlockingQueue<String>()
        peer.connection.setEventHandler { event, body -> events.add("$event ${body["output"]?.asString()}") }
        peer.connection.startReader()
        assertEquals(1, peer.connection.sendRequest("threads")["threads"][0]["id"].asInt())
        assertEquals("no pause", assertThrows(DapException::class.java) { peer.connection.sendRequest("pause") }.message)
        // A header cut across writes, another header before it, a bare LF, and a body in two parts.
        val body = """{"seq":1,"type":"event","event":"output","body":{"output":"hé"}}"""
        peer.write("Content-Ty", "pe: x\r\nContent-Le", "ngth: ${body.toByteArray().size}\n\r\n", body.take(20), body.drop(20))
        assertEquals("output hé", events.poll(5, TimeUnit.SECONDS))
        // A request from the adapter is refused with its seq.
        peer.send(mapOf("seq" to 7, "type" to "request", "command" to "runInTerminal"))
        val refusal = generateSequence { peer.received.poll(5, TimeUnit.SECONDS) }.first { it["type"].asString() == "response" }
        assertEquals(7 to false, refusal["request_seq"].asInt() to refusal["success"].asBoolean())
        // This request never gets an answer, so only the socket closing can finish it.
        val pending = peer.connection.sendRequestAsync("never", emptyMap())
        peer.socket.close()
        peer.connection.terminated.get(5, TimeUnit.SECONDS)
        assertTrue(pending.isCompletedExceptionally)
    }

    @Test
    fun stopsAreNamedByTheirReasonBreakpointsAndPauses(@TempDir dir: Path) {
        val file = Files.writeString(dir.resolve("a.py"), "a = 1\nb = 2\nc = 3\n").toString()
        var top = 2
        val peer = Peer { command, args ->
            when (command) {
                "initialize" -> mapOf("supportsConfigurationDoneRequest" to true, "supportsExceptionInfoRequest" to true)
                "setBreakpoints" -> mapOf("breakpoints" to JsonArrays.map(args["lines"]) { mapOf("id" to it.asInt() * 10, "verified" to true) })
                "threads" -> mapOf("threads" to listOf(mapOf("id" to 1, "name" to "main")))
                "stackTrace" -> mapOf("stackFrames" to listOf(mapOf("id" to 5, "name" to "f", "line" to top, "source" to mapOf("path" to file))))
                "exceptionInfo" -> mapOf("exceptionId" to "ValueError", "description" to "bad")
                else -> emptyMap<String, Any>()
            }
        }
        val listener = object : RecordingListener {
            override fun onRecordingUpdate(r: DebugRecordingResponse) {}
            override fun notifyBreakpointsChanged() {}
        }
        val session = DapSession(peer.connection, PythonDebugAdapter(), DebugContext("run-1", SourceFileIndex(dir, listOf("a.py")),
            SymbolResolver.EMPTY, listener, DebugLimits(), { 0L }, dir, dir, null, { _, _ -> }, {}))
        // run blocks until the adapter ends the session, so it gets its own thread, which the test
        // joins at the end.
        val loop = thread { runBlocking { session.run() } }
        session.setBreakpoints(listOf(Breakpoint("a.py", 2)))
        peer.awaitRequest("attach")
        // The test sends initialized only after the attach request, and the session is expected to
        // answer with configurationDone.
        peer.event("initialized", emptyMap<String, Any>())
        peer.awaitRequest("configurationDone")
        // Announces a stop on thread 1, polls up to five seconds for the session's pause, resumes
        // it unless told not to, and returns its reason and message; single throws if there is no
        // pause, or more than one.
        fun stop(vararg body: Pair<String, Any>, resume: Boolean = true): String {
            peer.event("stopped", mapOf("threadId" to 1, *body))
            val end = System.nanoTime() + 5_000_000_000
            while (session.getPauses().isEmpty() && System.nanoTime() < end) Thread.sleep(20)
            val pause = session.getPauses().single()
            if (resume) session.step(pause.id, StepAction.RESUME)
            return "${pause.reason} ${pause.message}"
        }
        assertEquals("breakpoint null", stop("reason" to "breakpoint", "hitBreakpointIds" to listOf(20)))
        assertEquals("exception ValueError: bad", stop("reason" to "exception"))
        session.pause()
        // After session.pause the next stop is reported as a pause, even though the adapter says
        // step.
        assertEquals("pause null", stop("reason" to "step"))
        // A line run to is no breakpoint: its stop is a step, found by the top frame's line when
        // the stop names no hit ids (debugpy 1.6).
        stop("reason" to "breakpoint", resume = false)
        assertTrue(session.runToLine(session.getPauses().single().id, "a.py", 3))
        top = 3
        assertEquals("step null", stop("reason" to "breakpoint"))
        // terminated ends session.run; the join and the isAlive check prove the loop returned
        // within five seconds.
        peer.event("terminated", emptyMap<String, Any>())
        loop.join(5_000)
        assertTrue(!loop.isAlive)
    }

    @Test
    fun launchRewritePutsTheBootstrapFirstAndReadsTheAnnouncements(@TempDir dir: Path) {
        val python = PythonDebugger(dir, null)
        val env = python.createSwitchPlan(RunConfigurationRequest(env = mapOf("PYTHONPATH" to "a::b")), mapOf("PYTHONPATH" to "c")).env
        val boot = env["PYTHONPATH"]!!.substringBefore(':')
        // The empty entry of a::b is dropped, the configuration's value replaces the inherited c,
        // and the debug flag variable is set to 1.
        assertEquals("$boot:a:b" to "1", env["PYTHONPATH"] to env["WTFCODE_DEBUGPY"])
        assertTrue(boot.startsWith("$dir/python-") && Files.exists(Path.of(boot, "sitecustomize.py")), boot)
        assertEquals("$boot:c", python.createSwitchPlan(RunConfigurationRequest(), mapOf("PYTHONPATH" to "c")).env["PYTHONPATH"])
        // A bootstrap that cannot be written leaves the run undebugged, with a note.
        val failed = PythonDebugger(Files.createFile(dir.resolve("f")), null).createSwitchPlan(RunConfigurationRequest(), emptyMap())
        assertTrue(failed.error != null && failed.env.isEmpty())
        val line = "wtfcode debugger: debugpy listening at 127.0.0.1:4711"
        assertEquals(listOf(Announcement.Attach("4711"), null, null),
            listOf(line, line.replace("127.0.0.1", "10.0.0.1"), "$line x").map(python::parseAnnouncement))
        assertTrue(python.parseAnnouncement("wtfcode debugger: debugpy is not installed for /usr/bin/python3") is Announcement.Note)
    }

    @Test
    fun pythonExceptionFilters() {
        val all = ExceptionBreaks(caught = true, uncaught = true)
        val uncaught = ExceptionBreaks(uncaught = true)
        // Python: caught is "raised"; a filter the adapter does not offer is dropped.
        assertEquals(listOf("raised", "uncaught"), PythonDebugAdapter().filterExceptionBreaks(all, setOf("raised", "uncaught", "x")))
        assertEquals(listOf("uncaught"), PythonDebugAdapter().filterExceptionBreaks(uncaught, setOf("raised", "uncaught")))
        // An adapter that offers only raised drops uncaught even when both are wanted.
        assertEquals(listOf("raised"), PythonDebugAdapter().filterExceptionBreaks(all, setOf("raised")))
    }

    @Test
    fun tableExpressionCallsTheHelperAndItsAnswerIsParsed() {
        val expression = PythonTableReader.buildTableExpression("df[1]", 5, 10, 1, 2)
        // The helper receives the four window numbers, and the expression is evaluated inside its
        // own parentheses.
        assertTrue(expression.endsWith("g['_wtfcode_table'](v, 5, 10, 1, 2))[1])({}, (df[1]))"), expression)
        val json = """{"kind":"series","shape":[3],"columns":["x"],"rows":[[null],[3.5],["a"]],"start":1,"total":9,"note":"n"}"""
        // The answer is the repr of a base64 string: the quotes are stripped, then the JSON inside
        // is decoded.
        val table = PythonTableReader.parseTableResponse("'${Base64.getEncoder().encodeToString(json.toByteArray())}'")
        assertEquals(listOf(listOf(null), listOf("3.5"), listOf("a")), table.rows)
        // Fields absent from the JSON default to an empty type, empty dtypes, and a column start
        // and total of zero.
        assertEquals(listOf("series", "", "[3]", "[]", "1 9 0 0 n"), listOf(table.kind, table.type, "${table.shape}", "${table.dtypes}",
            "${table.start} ${table.total} ${table.columnStart} ${table.columnTotal} ${table.note}"))
        assertThrows(IllegalArgumentException::class.java) { PythonTableReader.parseTableResponse("'not base64!'") }
    }
}
