/*
 * Speaks the client side of Debug Adapter Protocol framing over a byte stream, where each message
 * is a Content-Length header block followed by a JSON body. A reader thread started by startReader
 * parses incoming messages. Responses complete the future in `pending` that has the matching
 * request seq, events are queued to a single event thread, and requests from the adapter are
 * refused. sendRequestAsync registers a future before writing, and writeLock serialises every
 * outgoing message. When the stream ends or fails, or close is called, terminate fails every
 * waiting future and completes `terminated`. Events that arrive before setEventHandler is called
 * go to ignoreEvent.
 */
package debugger

import com.altatix.client.Json
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import tools.jackson.databind.JsonNode

class DapConnection(
    private val input: InputStream,
    private val output: OutputStream,
    private val closeable: AutoCloseable,
    private val label: String
) : AutoCloseable {

    /**
     * One counter serves both requests and refusal replies, so each outgoing message gets a
     * distinct seq, starting at 1.
     */
    private val sequence = AtomicInteger()
    /**
     * Futures awaiting a response, keyed by request seq; an entry is removed when its response
     * arrives or its write fails, and all entries are cleared by terminate.
     */
    private val pending = ConcurrentHashMap<Int, CompletableFuture<JsonNode>>()
    private val writeLock = ReentrantLock()
    private val closed = AtomicBoolean(false)
    /**
     * One thread runs the events one at a time in the order they arrived, away from the reader
     * thread.
     */
    private val executor = Executors.newSingleThreadExecutor { newEventThread(it) }

    val terminated = CompletableFuture<Unit>()

    /**
     * Volatile because the handler is set from a caller's thread and read on the event thread.
     */
    @Volatile
    private var eventHandler: (event: String, body: JsonNode) -> Unit = ::ignoreEvent

    fun setEventHandler(handler: (event: String, body: JsonNode) -> Unit) {
        this.eventHandler = handler
    }

    fun startReader() {
        val reader = Thread({ readLoop() }, "dap-reader-$label")
        reader.isDaemon = true
        reader.start()
    }

    private fun readLoop() {
        try {
            val stream = input.buffered()
            while (true) {
                // A null result means the stream ended between messages or part-way through one;
                // the loop returns and the finally block terminates the connection.
                val body = readMessage(stream) ?: return
                val message = try {
                    Json.mapper.readTree(body)
                } catch (e: Exception) {
                    System.err.println("Debugger: $label sent a message that is not JSON: ${e.message}")
                    continue
                }
                when (message.get("type")?.asString()) {
                    "response" -> {
                        // A response without request_seq is dropped, and so is one whose seq has
                        // no pending future.
                        val requestSeq = message.get("request_seq") ?: continue
                        pending.remove(requestSeq.asInt())?.complete(message)
                    }
                    "event" -> {
                        val event = message.get("event")?.asString() ?: continue
                        // A missing body becomes an empty object, so handlers always receive a
                        // node.
                        val eventBody = message.get("body") ?: Json.mapper.createObjectNode()
                        try {
                            // After terminate has shut the executor down, execute throws
                            // RejectedExecutionException.
                            executor.execute { dispatchEvent(event, eventBody) }
                } catch (e: java.util.concurrent.RejectedExecutionException) {
                            // The connection is closing; there is no one left to read the event.
                        }
                    }
                    "request" -> handleRequest(message)
                }
            }
        } catch (e: IOException) {
            // The adapter went away, or we are the ones who went away. Either way, reading is over.
        } finally {
            // This runs on a clean end, an IOException, or any other exception, so waiting callers
            // are always released.
            terminate("$label closed the connection.")
        }
    }

    /**
     * Reads header lines up to the blank line and keeps only Content-Length, with the last one
     * winning; for "Content-Length: 42" it then reads exactly 42 body bytes. An unparsable or
     * missing length throws, and end of stream inside the headers returns null.
     */
    private fun readMessage(stream: InputStream): ByteArray? {
        var length = -1
        while (true) {
            val line = readLine(stream) ?: return null
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            // `separator > 0` requires a non-empty header name, and the name is matched without
            // regard to case.
            if (separator > 0 && line.substring(0, separator).trim().equals("Content-Length", ignoreCase = true)) {
                length = line.substring(separator + 1).trim().toIntOrNull() ?: -1
            }
        }
        if (length < 0) throw IOException("A message from $label had no length.")
        val body = stream.readNBytes(length)
        // readNBytes returns fewer bytes only at end of stream, so a truncated body is treated as
        // the end of input.
        if (body.size < length) return null
        return body
    }

    /**
     * Reads one byte at a time so that no body bytes are taken from the stream. Stripping a
     * trailing CR lets both CRLF and LF line endings work. At end of stream it returns any partial
     * line, or null if nothing was read.
     */
    private fun readLine(stream: InputStream): String? {
        val line = ByteArrayOutputStream()
        while (true) {
            val next = stream.read()
            if (next < 0) return if (line.size() == 0) null else line.toString(Charsets.US_ASCII)
            if (next == '\n'.code) return line.toString(Charsets.US_ASCII).removeSuffix("\r")
            line.write(next)
        }
    }

    /**
     * The reply echoes the adapter's seq and command so it can match the refusal to its request.
     */
    private fun handleRequest(message: JsonNode) {
        // Requests from the adapter are not supported; each one is refused.
        val response = mapOf(
            "seq" to sequence.incrementAndGet(),
            "type" to "response",
            "request_seq" to message.get("seq")?.asInt(),
            "command" to message.get("command")?.asString(),
            "success" to false,
            "message" to "Not supported by this client.",
        )
        // A failed write is swallowed so the reader loop keeps running.
        runCatching {
            writeMessage(response)
        }
    }

    /**
     * The message is serialised outside the lock, and the lock is held for header plus body so
     * that messages from callers and from the reader thread never interleave.
     */
    private fun writeMessage(message: Map<String, Any?>) {
        val body = Json.mapper.writeValueAsBytes(message)
        writeLock.withLock {
            output.write("Content-Length: ${body.size}\r\n\r\n".toByteArray(Charsets.US_ASCII))
            output.write(body)
            output.flush()
        }
    }

    /**
     * The future completes with the whole response message. It is put in `pending` before the
     * write so that a fast response can find it, and it fails at once if the connection is already
     * closed.
     */
    fun sendRequestAsync(command: String, arguments: Map<String, Any?>): CompletableFuture<JsonNode> {
        val requestSequence = sequence.incrementAndGet()
        val response = CompletableFuture<JsonNode>()
        if (closed.get()) {
            response.completeExceptionally(DapException("$label is not connected."))
            return response
        }
        pending[requestSequence] = response
        try {
            writeMessage(
                mapOf(
                    "seq" to requestSequence,
                    "type" to "request",
                    "command" to command,
                    "arguments" to arguments,
                )
            )
        } catch (e: IOException) {
            pending.remove(requestSequence)
            response.completeExceptionally(DapException("$label is not connected: ${e.message}"))
        }
        return response
    }

    fun sendRequest(command: String, arguments: Map<String, Any?> = emptyMap(), timeoutMillis: Long = 10_000): JsonNode =
        awaitResponse(command, sendRequestAsync(command, arguments), timeoutMillis)

    /**
     * An ExecutionException is unwrapped to its cause's message. The timeout is reported in whole
     * seconds, so 1500 ms shows as "1 s". A missing or false `success` throws; otherwise the body
     * is returned, or an empty object when there is none.
     */
    fun awaitResponse(command: String, response: CompletableFuture<JsonNode>, timeoutMillis: Long): JsonNode {
        val message = try {
            response.get(timeoutMillis, TimeUnit.MILLISECONDS)
        } catch (e: java.util.concurrent.ExecutionException) {
            throw DapException(e.cause?.message ?: "$command failed.")
        } catch (e: java.util.concurrent.TimeoutException) {
            throw DapException("$label did not answer $command in ${timeoutMillis / 1000} s.")
        }
        if (message.get("success")?.asBoolean() != true) throw DapException(refusalMessage(command, message))
        return message.get("body") ?: Json.mapper.createObjectNode()
    }

    /**
     * The message is taken in this order: body.error.format, then the top-level message, then a
     * generic text, skipping blank strings.
     */
    private fun refusalMessage(command: String, response: JsonNode): String =
        response.get("body")?.get("error")?.get("format")?.asString()
            ?.takeIf { it.isNotBlank() }
            ?: response.get("message")?.asString()?.takeIf { it.isNotBlank() }
            ?: "$command was refused."

    /**
     * `closed` is set first so that new requests fail at once. The transport is then closed,
     * waiting futures are failed, the executor stops accepting events while already queued ones
     * still run, and finally `terminated` completes.
     */
    private fun terminate(reason: String) {
        closed.set(true)
        runCatching { closeable.close() }
        pending.values.forEach { it.completeExceptionally(DapException(reason)) }
        pending.clear()
        executor.shutdown()
        terminated.complete(Unit)
    }

    override fun close() {
        // getAndSet ensures that only the first close call runs terminate from here.
        if (closed.getAndSet(true)) return
        terminate("$label was let go of.")
    }

    private fun newEventThread(runnable: Runnable): Thread =
        Thread(runnable, "dap-events-$label").apply { isDaemon = true }

    /**
     * A handler exception is logged rather than thrown, so the event thread keeps dispatching
     * later events.
     */
    private fun dispatchEvent(event: String, body: JsonNode) {
        try {
            eventHandler(event, body)
        } catch (e: Exception) {
            System.err.println("Debugger: $label's $event event could not be handled: ${e::class.simpleName}: ${e.message}")
        }
    }

    private fun ignoreEvent(event: String, body: JsonNode) {}

    companion object {

        fun connectTcp(port: Int, label: String): DapConnection {
            val socket = Socket()
            try {
                // The connect waits at most 5000 ms on the loopback address. tcpNoDelay sends
                // small DAP messages without batching delay.
                socket.connect(InetSocketAddress("127.0.0.1", port), 5000)
                socket.tcpNoDelay = true
            } catch (e: IOException) {
                // The socket is closed before the error is rethrown, so a failed connect leaves
                // nothing open.
                socket.close()
                throw e
            }
            return DapConnection(socket.getInputStream(), socket.getOutputStream(), socket, label)
        }

        // The socket channel's streams feed the same message codec as a TCP socket.
        fun connectUnixSocket(path: Path, label: String): DapConnection {
            val channel = SocketChannel.open(StandardProtocolFamily.UNIX)
            try {
                channel.connect(UnixDomainSocketAddress.of(path))
                return DapConnection(SocketChannelInput(channel), SocketChannelOutput(channel), channel, label)
            } catch (e: Exception) {
                // Any failure closes the channel and is rethrown.
                channel.close()
                throw e
            }
        }

        private class SocketChannelInput(private val channel: SocketChannel) : InputStream() {
            override fun read(): Int {
                val one = ByteArray(1)
                // Masking with 0xFF maps a byte of 0xFF to 255 rather than -1, which would
                // otherwise read as end of stream.
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }
            /**
             * channel.read returns -1 at end of stream, as InputStream's contract expects.
             */
            override fun read(bytes: ByteArray, offset: Int, length: Int): Int =
                channel.read(java.nio.ByteBuffer.wrap(bytes, offset, length))
        }

        private class SocketChannelOutput(private val channel: SocketChannel) : OutputStream() {
            /**
             * A single byte is written through the looping bulk write.
             */
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                val buffer = java.nio.ByteBuffer.wrap(bytes, offset, length)
                // `write` may take fewer bytes than offered.
                while (buffer.hasRemaining()) channel.write(buffer)
            }
        }
    }
}
