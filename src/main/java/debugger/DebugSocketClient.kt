package debugger

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A CDP client over a websocket. Commands wait for their answers; events are handed
 * to the event handler on a thread of their own.
 *
 * Closing mid-command fails the command rather than hanging it. Events are handled
 * in order on one thread, never on the socket thread that must keep answering.
 */
class DebugSocketClient private constructor(
    private val name: String
) : AutoCloseable {

    /**
     * One entry per command awaiting its answer, keyed by id; the entry is removed on answer or in
     * request's finally.
     */
    private val pendingRequests = ConcurrentHashMap<Long, CompletableFuture<JsonNode>>()
    private val requestIds = AtomicLong()
    private val closed = AtomicBoolean(false)
    /**
     * The WebSocket allows one outstanding send at a time, so sends and the close frame go through
     * this lock.
     */
    private val connectionLock = ReentrantLock()
    private val eventExecutor: ExecutorService =
        Executors.newSingleThreadExecutor { runnable -> newEventThread(runnable) }
    private lateinit var socket: WebSocket

    val closeFuture = CompletableFuture<Unit>()

    @Volatile private var eventHandler: (method: String, params: JsonNode) -> Unit =
        { method, params -> ignoreEvent(method, params) }

    /** Receives each event. Called on the event thread, off the socket thread. */
    fun setEventHandler(handler: (method: String, params: JsonNode) -> Unit) {
        eventHandler = handler
    }

    private inner class SocketListener : WebSocket.Listener {
        /**
         * Fragments are joined until the last one. The listener is called one message at a time,
         * so this buffer is not shared.
         */
        private val buffer = StringBuilder()

        override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
            buffer.append(data)
            if (last) {
                val message = buffer.toString()
                buffer.setLength(0)
                // A message that is not valid JSON is dropped.
                runCatching { Json.mapper.readTree(message) }.getOrNull()?.let(::handleMessage)
            }
            // Without this, the WebSocket delivers nothing more.
            webSocket.request(1) // back-pressure: ask for the next message after this one
            return null
        }

        override fun onClose(webSocket: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
            abortPending("$name closed the connection.")
            return null
        }

        override fun onError(webSocket: WebSocket, error: Throwable) =
            abortPending(error.message ?: "$name's connection failed.")
    }

    private fun handleMessage(message: JsonNode) {
        // A message with an id is an answer. An answer arriving after its request gave up finds no
        // entry and is dropped.
        val id = message.get("id")?.asLong()
        if (id != null) {
            pendingRequests.remove(id)?.complete(message)
            return
        }
        val method = message.get("method")?.asString() ?: return
        // A missing params becomes an empty object, so handlers never get null.
        val params = message.get("params") ?: Json.mapper.createObjectNode()
        try {
            // Ordered, and off the receive thread that must keep turning answers.
            eventExecutor.execute { dispatchEvent(method, params) }
        } catch (_: RejectedExecutionException) {
            // Closing: the executor is already shut down.
        }
    }

    /**
     * Runs on close, error or socket close; repeat calls find nothing pending. Queued events still
     * run after shutdown.
     */
    private fun abortPending(reason: String) {
        closed.set(true)
        pendingRequests.values.forEach { it.completeExceptionally(DebuggerException(reason)) }
        pendingRequests.clear()
        eventExecutor.shutdown()
        closeFuture.complete(Unit)
    }

    /** Sends a command and waits for its answer; an error answer throws. */
    fun request(method: String, params: Map<String, Any?> = emptyMap(), timeout: Long = 10_000L): JsonNode {
        if (closed.get()) throw DebuggerException("$name is not connected.")
        val id = requestIds.incrementAndGet()
        val future = CompletableFuture<JsonNode>()
        pendingRequests[id] = future
        try {
            val payload = Json.write(mapOf("id" to id, "method" to method, "params" to params))
            connectionLock.withLock {
                // Bounded like the reply, so a stalled socket cannot block the caller.
                socket.sendText(payload, true).get(5_000L, TimeUnit.MILLISECONDS)
            }
            val reply = future.get(timeout, TimeUnit.MILLISECONDS)
            // An error answer throws with its message, falling back to "<method> failed."
            reply.get("error")?.let { throw DebuggerException(it.get("message")?.asString() ?: "$method failed.") }
            return reply.get("result") ?: Json.mapper.createObjectNode()
        } catch (e: ExecutionException) {
            // Thrown when the send fails or abortPending fails the future.
            throw DebuggerException(e.cause?.message ?: "$method failed.")
        } catch (_: TimeoutException) {
            // Whole seconds: a timeout of 10_000 ms reads "10 s".
            throw DebuggerException("$name did not answer $method in ${timeout / 1000} s.")
        } finally {
            // Removed in every case, so a late answer is not kept.
            pendingRequests.remove(id)
        }
    }

    override fun close() {
        // A second close returns here.
        if (closed.get() && closeFuture.isDone) return
        // The close frame is bounded and may fail; abort drops the connection regardless.
        runCatching { connectionLock.withLock { socket.sendClose(WebSocket.NORMAL_CLOSURE, "detached").get(5_000L, TimeUnit.MILLISECONDS) } }
        socket.abort()
        abortPending("$name was let go of.")
    }

    /** Logs a failing handler, so that later events are still delivered. */
    private fun dispatchEvent(method: String, params: JsonNode) {
        try {
            eventHandler(method, params)
        } catch (e: Exception) {
            System.err.println("Debugger: $name's $method could not be handled: ${e::class.simpleName}: ${e.message}")
        }
    }

    private fun ignoreEvent(method: String, params: JsonNode) = Unit

    companion object {
        fun connect(uri: URI, name: String): DebugSocketClient {
            val client = DebugSocketClient(name)
            // Each phase waits up to 5 s, and the whole connect waits at most 10 s.
            client.socket = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build()
                .newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .buildAsync(uri, client.SocketListener())
                .get(10, TimeUnit.SECONDS)
            return client
        }

        private fun DebugSocketClient.newEventThread(runnable: Runnable): Thread =
            Thread(runnable, "cdp-events-$name").apply { isDaemon = true }
    }
}
