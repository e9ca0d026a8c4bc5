package debugger

import com.altatix.client.Json
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.debugger.Breakpoint
import com.altatix.debugger.DebugLimits
import com.altatix.debugger.StepAction
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.file.Path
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

/** The DAP connection and session against an adapter the test plays over a loopback socket. */
class DapConnectionTest {
    /** The adapter's side: answers each request with [answer]'s body (false refuses it, Unit leaves it unanswered). */
    private class Peer(val answer: (String, JsonNode) -> Any?) {
        private val server = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val connection = DapConnection.connectTcp(server.localPort, "peer")
        private val socket = server.accept()
        val received = LinkedBlockingQueue<JsonNode>()
        private var seq = 100

        init {
            thread(isDaemon = true) {
                val input = socket.getInputStream().buffered()
                while (true) {
                    val message = read(input) ?: break
                    received.add(message)
                    if (message["type"].asString() != "request") continue
                    val body = answer(message["command"].asString(), message["arguments"]).takeIf { it != Unit } ?: continue
                    send(mapOf("type" to "response", "request_seq" to message["seq"].asInt(), "success" to (body != false),
                        "body" to (body.takeIf { it != false } ?: mapOf("error" to mapOf("format" to "no ${message["command"].asString()}")))))
                }
            }
        }

        fun write(vararg chunks: String) = synchronized(this) {
            chunks.forEach { socket.getOutputStream().apply { write(it.toByteArray()); flush() }; Thread.sleep(30) }
        }
        fun send(message: Map<String, Any?>) =
            Json.write(message + ("seq" to ++seq)).let { write("Content-Length: ${it.toByteArray().size}\r\n\r\n$it") }
        fun event(name: String, body: Any) = send(mapOf("type" to "event", "event" to name, "body" to body))
        fun close() = socket.close()

        private fun read(input: InputStream): JsonNode? {
            var length = 0
            while (true) {
                val line = generateSequence { input.read().takeIf { it >= 0 } }.takeWhile { it != '\n'.code }
                    .map { it.toChar() }.joinToString("").trimEnd('\r')
                if (line.isEmpty()) break
                length = line.substringAfter(":").trim().toInt()
            }
            return if (length == 0) null else Json.mapper.readTree(input.readNBytes(length))
        }
    }

    @Test
    fun framesRequestsEventsRefusalsAndSplitHeaders() {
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
        val request = """{"seq":7,"type":"request","command":"runInTerminal"}"""
        peer.write("Content-Length: ${request.length}\r\n\r\n$request")
        val refusal = generateSequence { peer.received.poll(5, TimeUnit.SECONDS) }.first { it["type"].asString() == "response" }
        assertEquals(7 to false, refusal["request_seq"].asInt() to refusal["success"].asBoolean())
        val pending = peer.connection.sendRequestAsync("never", emptyMap())
        peer.close()
        peer.connection.terminated.get(5, TimeUnit.SECONDS)
        assertTrue(pending.isCompletedExceptionally)
    }

    @Test
    fun stopsAreNamedByTheirReasonBreakpointsAndPauses(@TempDir dir: Path) {
        val file = dir.resolve("a.py").toFile().apply { writeText("a = 1\nb = 2\nc = 3\n") }
        var topLine = 2
        val peer = Peer { command, args ->
            when (command) {
                "initialize" -> mapOf("supportsConfigurationDoneRequest" to true, "supportsExceptionInfoRequest" to true)
                "setBreakpoints" -> mapOf("breakpoints" to JsonArrays.map(args["lines"]) { mapOf("id" to it.asInt() * 10, "verified" to true) })
                "threads" -> mapOf("threads" to listOf(mapOf("id" to 1, "name" to "main")))
                "stackTrace" -> mapOf("stackFrames" to listOf(mapOf("id" to 5, "name" to "f", "line" to topLine, "source" to mapOf("path" to file.path))))
                "exceptionInfo" -> mapOf("exceptionId" to "ValueError", "description" to "bad")
                else -> emptyMap<String, Any>()
            }
        }
        val listener = object : RecordingListener {
            override fun onRecordingUpdate(r: DebugRecordingResponse) {}
            override fun notifyBreakpointsChanged() {}
        }
        val context = DebugContext("run-1", SourceFileIndex(dir, listOf("a.py")), SymbolResolver.EMPTY, listener, DebugLimits(),
            { 0L }, dir, dir, null, { _, _ -> }, {})
        val session = DebugSession(peer.connection, PythonDebugAdapter(), context)
        val loop = thread { runBlocking { session.disconnect() } }
        session.setBreakpoints(listOf(Breakpoint("a.py", 2)))
        generateSequence { peer.received.poll(5, TimeUnit.SECONDS) }.first { it["command"]?.asString() == "attach" }
        peer.event("initialized", emptyMap<String, Any>())
        generateSequence { peer.received.poll(5, TimeUnit.SECONDS) }.first { it["command"]?.asString() == "configurationDone" }
        fun stop(vararg body: Pair<String, Any>): String {
            peer.event("stopped", mapOf("threadId" to 1, *body))
            val end = System.nanoTime() + 5_000_000_000
            while (session.getPauses().isEmpty() && System.nanoTime() < end) Thread.sleep(20)
            return session.getPauses().single().let { pause ->
                session.stepInto(pause.id, StepAction.RESUME)
                "${pause.reason} ${pause.message}"
            }
        }
        assertEquals("breakpoint null", stop("reason" to "breakpoint", "hitBreakpointIds" to listOf(20)))
        assertEquals("exception ValueError: bad", stop("reason" to "exception"))
        assertEquals("step null", stop("reason" to "entry"))
        assertEquals("pause null", stop("reason" to "something else"))
        session.pause()
        assertEquals("pause null", stop("reason" to "step"))
        // A line run to is not a breakpoint: its stop is a step, also found by the top frame's line
        // when the stop names no hit ids (debugpy 1.6).
        peer.event("stopped", mapOf("threadId" to 1, "reason" to "breakpoint", "hitBreakpointIds" to listOf(20)))
        while (session.getPauses().isEmpty()) Thread.sleep(20)
        assertTrue(session.addBreakpoint(session.getPauses().single().id, "a.py", 3))
        topLine = 3
        assertEquals("step null", stop("reason" to "breakpoint"))
        peer.event("terminated", emptyMap<String, Any>())
        loop.join(5_000)
        assertTrue(!loop.isAlive)
    }
}
