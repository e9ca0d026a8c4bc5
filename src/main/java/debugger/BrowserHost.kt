package debugger

import com.altatix.client.Json
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** The browser could not be started or gave no tab. */
class PageOpenException(message: String) : Exception(message)

/**
 * The machine's Chromium, started headless with remote debugging and the profile in [profileDir]
 * when the first tab is opened, and stopped when its last tab is closed.
 */
class BrowserHost(private val profileDir: Path) {

    /** A tab: its DevTools target id and the websocket to debug it over. */
    class Tab(val id: String, val socket: URI)

    private var process: Process? = null
    private var endpoint: URI? = null

    /** The tabs opened, by index; a closed tab leaves null. */
    private val tabs = ArrayList<Tab?>()

    /** Opens a blank tab, starting the browser if it is not running. Returns the tab's index. */
    @Synchronized
    fun openTab(): Int {
        val base = ensureStarted()
        // Chromium asks for PUT on /json/new.
        val body = try {
            send(HttpRequest.newBuilder(base.resolve("/json/new?about:blank")).PUT(HttpRequest.BodyPublishers.noBody()))
        } catch (e: Exception) {
            throw PageOpenException("the browser opened no tab (${e.message})")
        }
        val target = runCatching { Json.mapper.readTree(body) }.getOrNull()
        val id = target?.get("id")?.asString()
        val socket = target?.get("webSocketDebuggerUrl")?.asString()
        if (id == null || socket == null) throw PageOpenException("the browser opened no tab it can be debugged in.")
        tabs += Tab(id, URI(socket))
        return tabs.size - 1
    }

    /** The tab opened at [index]. */
    @Synchronized
    fun tabAt(index: Int): Tab = tabs.getOrNull(index) ?: throw PageOpenException("that tab is closed.")

    /** Closes the tab at [index] (target [id]); the browser stops with its last tab. */
    @Synchronized
    fun closeTab(index: Int, id: String) {
        if (index !in tabs.indices || tabs[index]?.id != id) return
        tabs[index] = null
        endpoint?.let { base -> runCatching { send(HttpRequest.newBuilder(base.resolve("/json/close/$id")).GET()) } }
        if (tabs.all { it == null }) stop()
    }

    /** Starts Chromium unless it runs; returns its DevTools HTTP address. */
    private fun ensureStarted(): URI {
        val running = process
        if (running != null && running.isAlive) endpoint?.let { return it }
        stop()
        val started = try {
            Files.createDirectories(profileDir)
            ProcessBuilder(
                CHROMIUM,
                "--headless",
                "--remote-debugging-port=0",
                "--user-data-dir=${profileDir.toAbsolutePath()}",
                "--no-sandbox",
                "--disable-gpu",
                "--no-first-run",
                "--disable-background-networking",
                "--disable-component-update",
                "--disable-sync",
                "about:blank",
            ).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        } catch (e: Exception) {
            throw PageOpenException("the browser ($CHROMIUM) could not be started: ${e.message}")
        }
        process = started
        // A browser left running would outlive this program.
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        // Chromium names its websocket on stderr: `DevTools listening on ws://127.0.0.1:PORT/...`.
        // The rest of its output is read and dropped, so it never blocks on a full pipe.
        val announced = CompletableFuture<URI>()
        Thread({
            started.errorStream.bufferedReader().useLines { lines ->
                for (line in lines) {
                    if (announced.isDone) continue
                    ANNOUNCE_PATTERN.find(line)?.let { announced.complete(URI("http://127.0.0.1:${it.groupValues[1]}")) }
                }
            }
            announced.completeExceptionally(PageOpenException("the browser ended before it was ready."))
        }, "browser-output").apply { isDaemon = true }.start()
        val base = try {
            announced.get(30, TimeUnit.SECONDS)
        } catch (e: Exception) {
            stop()
            throw PageOpenException("the browser did not start: ${e.cause?.message ?: e.message}")
        }
        endpoint = base
        return base
    }

    private fun stop() {
        process?.let { browser ->
            browser.destroy()
            if (!browser.waitFor(5, TimeUnit.SECONDS)) browser.destroyForcibly()
        }
        process = null
        endpoint = null
        tabs.clear()
    }

    private fun send(request: HttpRequest.Builder): String {
        val response = httpClient.send(request.timeout(Duration.ofSeconds(10)).build(), HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() != 200) throw IllegalStateException("HTTP ${response.statusCode()}: ${response.body().take(200)}")
        return response.body()
    }

    private companion object {
        const val CHROMIUM = "/usr/bin/chromium"
        val ANNOUNCE_PATTERN = Regex("""DevTools listening on ws://127\.0\.0\.1:(\d+)/""")
        val httpClient: HttpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(2))
            .build()
    }
}
