package debugger

import com.altatix.client.response.DebugEvaluationResponse
import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugVariablesResponse
import debugger.example.ExampleHost
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A page of a local dev server debugged in headless Chromium (Debian's chromium) through the example host. */
class BrowserDebugTest {
    @TempDir lateinit var dir: Path

    @Test
    fun pageScriptsStopMapToTheFolderAndDetachClosesTheTab() {
        Files.createDirectories(dir.resolve("src"))
        Files.createDirectories(dir.resolve("js"))
        Files.writeString(dir.resolve("serve.js"), """
            const http = require('http'), fs = require('fs'), path = require('path');
            const server = http.createServer((req, res) => fs.readFile(path.join(__dirname, req.url === '/' ? 'index.html' : req.url),
              (err, data) => { res.writeHead(err ? 404 : 200, { 'Content-Type': req.url.endsWith('.js') ? 'text/javascript' : 'text/html' }); res.end(data); }));
            server.listen(0, '127.0.0.1', () => console.log('  Local:   http://localhost:' + server.address().port + '/'));
        """.trimIndent())
        Files.writeString(dir.resolve("index.html"), "<div id=\"out\"></div><script src=\"js/widget.js\"></script><script src=\"js/page.js\"></script>")
        val widget = "// the original of js/widget.js\nfunction render(items) {\n  const text = items.join(', ');\n" +
            "  document.getElementById('out').textContent = text;\n  return text.length;\n}"
        Files.writeString(dir.resolve("src/widget.js"), widget)
        Files.writeString(dir.resolve("js/widget.js"), "/* bundled */\n$widget\n//# sourceMappingURL=widget.js.map\n")
        Files.writeString(dir.resolve("js/widget.js.map"), """{"version":3,"sources":["../src/widget.js"],"mappings":";AAAA;AACA;AACA;AACA;AACA;AACA"}""")
        Files.writeString(dir.resolve("js/page.js"),
            "const fruit = ['apple', 'pear'];\nfunction start() {\n  const count = render(fruit);\n  window.result = { count, fruit };\n}\nstart();\n")
        Files.writeString(dir.resolve("run-configurations.json"),
            """[{"id":"web","launch":{"mode":"exec","executable":"node","args":["serve.js"]},"attachDebugger":true}]""")
        val host = ExampleHost(dir, dir.resolve(".data"))
        val profile = dir.resolve(".data").toAbsolutePath().toString()
        fun browserRuns() = ProcessHandle.allProcesses().anyMatch { p -> p.info().commandLine().orElse("").let { "chromium" in it && profile in it } }
        try {
            fun ask(command: String): Any? = runBlocking { host.answer(command) }
            val seen = mutableSetOf<String>()
            fun pause(): DebugPauseResponse {
                val end = System.nanoTime() + 40_000_000_000
                while (true) {
                    host.client.observePauses().value.firstOrNull { it.id !in seen }?.let { seen += it.id; return it }
                    check(System.nanoTime() < end) { "waited 40 s for a stop" }
                    Thread.sleep(50)
                }
            }
            ask("lines js/page.js 1")
            ask("lines src/widget.js 3")
            ask("open web")
            // a plain script's first line, before it runs
            val first = pause()
            assertEquals("page js/page.js:1", "${first.threadName} ${first.frames[0].path}:${first.frames[0].line}")
            ask("continue run-1")
            val mapped = pause()
            assertEquals(listOf("render src/widget.js:3", "start js/page.js:3", "(anonymous) js/page.js:6"),
                mapped.frames.map { "${it.name} ${it.path}:${it.line}" })
            val frame = mapped.frames[0].id
            val items = (ask("variables $frame") as DebugVariablesResponse).variables.first { it.name == "items" }
            assertEquals("Array(2)" to 2, items.value to items.size)
            assertEquals("\"apple+pear\"", (ask("evaluate $frame items.join('+')") as DebugEvaluationResponse).result?.value)
            ask("continue run-1")
            ask("detach run-1")
            assertEquals(emptyList<DebugPauseResponse>(), host.client.observePauses().value)
            assertFalse(browserRuns(), "the browser closes with its last tab")
        } finally {
            host.close()
        }
        assertFalse(browserRuns())
    }
}
