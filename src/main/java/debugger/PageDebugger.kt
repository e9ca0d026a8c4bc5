package debugger

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * Debugs a page served by a dev server on this machine, in a browser tab opened for it.
 */
class PageDebugger(private val browser: BrowserHost) : CommandHandler {

    /** Keys (runtime and port) of the pages attached now. */
    private val openPages = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()

    override suspend fun handle(command: String, context: DebugContext): DebugSession {
        val url = URI(command)
        // `URI.getHost` keeps the brackets of an IPv6 literal, which is why `[::1]` is listed in
        // brackets.
        require(url.scheme == "http" && url.host in localHosts) {
            "A page is debugged on this machine's own dev server only, not at $command."
        }

        // One attachment per runtime and port.
        val pageKey = "${context.runId} ${url.port}"
        // The concurrent set's `add` lets only one of two simultaneous calls claim a key. A URL
        // without a port claims port -1.
        if (!openPages.add(pageKey)) throw LaunchException(409, "The page at $command is open already.")

        var index = -1
        try {
            index = browser.openTab()
            // The blocking tab lookup and connect run on the IO dispatcher and are interrupted if
            // the coroutine is cancelled.
            return runInterruptible(Dispatchers.IO) {
                val tab = browser.tabAt(index)
                val client = try {
                    DebugSocketClient.connect(tab.socket, name = "The page")
                } catch (e: Exception) {
                    // The tab is of no use without a connection.
                    browser.closeTab(index, tab.id)
                    throw LaunchException(502, "The browser's tab could not be debugged.")
                }

                val resolver = SourceResolver(context, url, context.workingDir, HostResolver(this))
                V8DebuggerSession(
                    client, context,
                    PageStep(command, resolver) {
                        // On success the key stays claimed until the session closes, which
                        // releases it and closes the tab.
                        openPages.remove(pageKey)
                        browser.closeTab(index, tab.id)
                    },
                )
            }
        } catch (e: PageOpenException) {
            openPages.remove(pageKey)
            throw LaunchException(409, "The page could not be opened to debug: ${e.message}")
        } catch (e: Exception) {
            openPages.remove(pageKey)
            // A tab still open is of no use without its session; closing it ends its connection.
            runCatching { browser.closeTab(index, browser.tabAt(index).id) }
            throw e
        }
    }

    /**
     * Fetches [url], trying both loopback addresses for `localhost`. The body of the first
     * response that arrives, if it is a 200 of at most 64 MiB; else null.
     */
    private fun fetchText(url: URI): String? {
        // `localhost` is tried on both loopback addresses, since a dev server may listen on only
        // one of them.
        val hosts = if (url.host == "localhost") listOf("127.0.0.1", "[::1]") else listOf(url.host)
        for (host in hosts) {
            val request = HttpRequest.newBuilder(
                URI(url.scheme, null, host.trim('[', ']'), url.port, url.path, url.query, null),
            ).timeout(Duration.ofSeconds(10)).GET().build()
            // A send failure moves on to the next host. Any response, whatever its status, ends
            // the loop.
            val response = runCatching { httpClient.send(request, HttpResponse.BodyHandlers.ofString()) }.getOrNull() ?: continue
            // The limit counts characters: 64 × 1024 × 1024 = 67,108,864.
            return response.body().takeIf { response.statusCode() == 200 && it.length <= 64 * 1024 * 1024 }
        }
        return null
    }

    /**
     * This gives `SourceResolver` a way to reach the private fetch without exposing it.
     */
    private class HostResolver(private val owner: PageDebugger) : (URI) -> String? {
        override fun invoke(url: URI): String? = owner.fetchText(url)
    }

    private companion object {
        val localHosts = setOf("localhost", "127.0.0.1", "[::1]")

        /**
         * Each host gets 2 seconds to connect, within the 10-second request timeout.
         */
        val httpClient: HttpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(2))
            .build()
    }
}
