/*
 * Runs Node programs and a page in headless Chromium under ExampleHost. It checks first-line
 * stops, source-mapped breakpoints and steps, conditions, variable paging and setting, evaluation,
 * run-to, exception stops, walk recordings and pause. It also checks that a session lets go when
 * the program ends or is detached. Each test writes its files and run configurations into dir,
 * builds the host, sets breakpoints with commands and then opens a configuration; runs are
 * numbered run-1, run-2 in the order they are opened.
 */
package debugger

import com.altatix.client.response.DebugPauseResponse
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.client.response.DebugVariablesResponse
import debugger.example.ExampleHost
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Node programs (the machine's node) and pages in headless Chromium (Debian's chromium) through the example host. */
internal class V8DebugTest : HostTest() {
    /**
     * Gives the top frame as path:line, with paths relative to the folder as the assertions
     * expect.
     */
    private fun at(pause: DebugPauseResponse) = "${pause.frames[0].path}:${pause.frames[0].line}"

    @Test
    fun nodeProgramStopsMapsStepsWalksAndLetsGo() {
        val calc = """
            // the original of dist/calc.js
            function total(items) {
              let sum = 0;
              for (const item of items) {
                sum += item.price * item.qty;
              }
              return sum;
            }
            async function later(value) {
              await null;
              return value * 2;
            }
            module.exports = { total, later };
        """.trimIndent()
        listOf("src", "dist").forEach { Files.createDirectories(dir.resolve(it)) }
        Files.writeString(dir.resolve("src/calc.js"), calc)
        // dist/calc.js is the same code behind two extra header lines, and its map names
        // ../src/calc.js, so breakpoints and stops are expected in terms of src/calc.js.
        Files.writeString(dir.resolve("dist/calc.js"), "\"use strict\";\n/* built */\n$calc\n//# sourceMappingURL=calc.js.map\n")
        Files.writeString(dir.resolve("dist/calc.js.map"),
            """{"version":3,"sources":["../src/calc.js"],"mappings":";;AAAA${";AACA".repeat(12)}"}""")
        Files.writeString(dir.resolve("app.js"), """
            const { total, later } = require('./dist/calc.js');
            function risky() { try { throw new Error('caught one'); } catch (e) { return -1; } }
            function counter() { let hits = 0; return () => ++hits; }
            function viaPromise(v) { return later(v).then(x => x + 1); }
            async function main() {
              const cart = { owner: 'ann', get size() { return 2; }, items: [{ price: 2, qty: 3 }, { price: 5, qty: 1 }] };
              const bump = counter(); bump();
              let label = 'start';
              const sum = total(cart.items);
              risky();
              console.log('done', label, cart.owner, sum, await viaPromise(sum));
              let n = 0; const t = setInterval(() => { if (++n > 100) { clearInterval(t); null.boom; } }, 50);
            }
            main();
        """.trimIndent())
        Files.writeString(dir.resolve("run-configurations.json"),
            """[{"id":"app","launch":{"mode":"exec","executable":"node","args":["app.js"]},"attachDebugger":true}]""")
        host = ExampleHost(dir, dir.resolve(".data"))
        ask("lines app.js 1 9")
        ask("lines src/calc.js 5 13")
        ask("condition src/calc.js 5 item.price == 5")
        ask("walk app.js 4")
        ask("exceptions all")
        ask("open app")
        // attached before the program's own first line, and before a required module's
        assertEquals("app.js:1", at(pause()))
        ask("continue run-1")
        assertEquals("src/calc.js:13", at(pause()))
        ask("continue run-1")
        val stop = pause()
        assertEquals("breakpoint" to "app.js:9", stop.reason to at(stop))
        val frame = stop.frames[0].id
        val locals = (ask("variables $frame") as DebugVariablesResponse).variables.associateBy { it.name }
        assertTrue(locals.keys.containsAll(listOf("cart", "bump", "label", "Closure", "Global")), locals.keys.toString())
        // the object page by page, a getter, the closure's state
        val cart = locals.getValue("cart").objectId!!
        val props = (ask("page $cart 0 10") as DebugVariablesResponse).variables.associate { it.name to it.value }
        // The getter is listed as (getter) and is not called; strings keep their quotes.
        assertEquals(mapOf("owner" to "\"ann\"", "size" to "(getter)", "items" to "Array(2)"), props)
        val page = ask("page $cart 1 1") as DebugVariablesResponse
        // Offset 1 with count 1 gives the second property, while totalCount still reports all
        // three.
        assertEquals(listOf("size") to 3, page.variables.map { it.name } to page.totalCount)
        assertEquals("2", eval(frame, "bump()"))
        // set a variable and a property
        ask("set ${locals.getValue("label").slot} 'changed'")
        // The first property of cart is owner, so this sets owner to bob.
        ask("set ${(ask("page $cart 0 1") as DebugVariablesResponse).variables.single().slot} 'bob'")
        assertEquals("\"changedbob\"", eval(frame, "label + cart.owner"))
        // into the source-mapped script, by its original file
        ask("step ${stop.id} into")
        val inTotal = pause()
        assertEquals("total src/calc.js:3", "${inTotal.frames[0].name} ${at(inTotal)}")
        ask("step ${inTotal.id} over")
        assertEquals("src/calc.js:4", at(pause()))
        ask("continue run-1")
        val conditional = pause()
        // The first item, at price 2, fails the condition; the stop is on the second item, at
        // price 5.
        assertEquals("src/calc.js:5" to "5", at(conditional) to eval(conditional.frames[0].id, "item.price"))
        ask("run-to ${conditional.id} app.js 10")
        assertEquals("app.js:10", at(pause()))
        ask("continue run-1")
        val caught = pause()
        // With all exceptions on, the throw inside risky stops the run even though its catch
        // handles it.
        assertEquals("exception app.js:2 Error: caught one", "${caught.reason} ${at(caught)} ${caught.message}")
        ask("exceptions uncaught")
        ask("continue run-1")
        // the walk records viaPromise into the mapped script and the promise's settled value
        val walk = until("a recording") { (ask("recordings") as List<*>).firstOrNull() as DebugRecordingResponse? }
        // sum is 2 * 3 + 5 * 1 = 11; later doubles it to 22 and the then adds 1, giving 23 as the
        // last stop's return value.
        assertEquals("viaPromise return 23", walk.function + " " + walk.stops.last().kind + " " + walk.stops.last().returnValue)
        ask("pause run-1")
        // The interval timer keeps the program alive, so there is still a run to pause.
        assertEquals("pause", pause().reason)
        ask("continue run-1")
        val uncaught = pause()
        // On the 101st tick of 50 ms the callback reads a property of null, and nothing catches
        // the error.
        assertEquals("exception app.js:12", "${uncaught.reason} ${at(uncaught)}")
        assertTrue(uncaught.message!!.contains("reading 'boom'"), uncaught.message)
        ask("continue run-1")
        // The uncaught error ends the program; the test polls until pause is answered with status
        // 404.
        until("the session to let go") { (ask("pause run-1") as? Map<*, *>)?.takeIf { it["status"] == 404 } }
        assertEquals(emptyList<DebugPauseResponse>(), host.client.observePauses().value)
    }

    @Test
    fun nodeStepsOverARequireShowsASetValueAndStopsInAnEsModulesFirstRun() {
        Files.writeString(dir.resolve("lib.js"), "function add(a, b) {\n  const s = a + b;\n  return s;\n}\nmodule.exports = { add };\n")
        Files.writeString(dir.resolve("main.js"), "const lib = require('./lib');\nconsole.log('sum', lib.add(3, 4));\n")
        Files.writeString(dir.resolve("app.mjs"), "function main() {\n  return 'esm';\n}\nconsole.log(main());\n")
        Files.writeString(dir.resolve("run-configurations.json"), listOf("cjs" to "main.js", "esm" to "app.mjs").joinToString(",", "[", "]") { (id, file) ->
            """{"id":"$id","launch":{"mode":"exec","executable":"node","args":["$file"]},"attachDebugger":true}"""
        })
        host = ExampleHost(dir, dir.resolve(".data"))
        ask("lines main.js 1")
        ask("lines lib.js 2")
        ask("lines app.mjs 2")
        ask("open cjs")
        // a step over a line that loads one of the program's own modules stops on the next line
        ask("step ${pause().id} over")
        assertEquals("step main.js:2", pause().let { "${it.reason} ${at(it)}" })
        ask("continue run-1")
        // after a set, the stop's variables show the new value
        val frame = pause().frames[0].id
        // Re-reads the frame's variables on each call, so the second read sees the value after the
        // set.
        fun a() = (ask("variables $frame") as DebugVariablesResponse).variables.first { it.name == "a" }
        ask("set ${a().slot} 42")
        assertEquals("42", a().value)
        ask("continue run-1")
        ended("run-1")
        // an ES module's first run stops at its breakpoints
        ask("open esm")
        val esm = pause()
        assertEquals("app.mjs:2 app.mjs:4", "${at(esm)} ${esm.frames[1].path}:${esm.frames[1].line}")
        ask("continue run-2")
        ended("run-2")
    }

    @Test
    fun pageScriptsStopMapToTheFolderAndDetachClosesTheTab() {
        listOf("src", "js").forEach { Files.createDirectories(dir.resolve(it)) }
        // A small HTTP server on loopback that serves files from the folder and prints the port it
        // got.
        Files.writeString(dir.resolve("serve.js"), "require('http').createServer((q, s) => require('fs').readFile(__dirname + (q.url == '/' ? '/index.html' : q.url), " +
            "(e, d) => { s.writeHead(e ? 404 : 200, { 'Content-Type': q.url.endsWith('.js') ? 'text/javascript' : 'text/html' }); s.end(d); }))" +
            ".listen(0, '127.0.0.1', function () { console.log('  Local:   http://localhost:' + this.address().port + '/'); });")
        // widget.js loads before page.js, so render exists when page.js calls it.
        Files.writeString(dir.resolve("index.html"), "<div id=\"out\"></div><script src=\"js/widget.js\"></script><script src=\"js/page.js\"></script>")
        val widget = "// the original of js/widget.js\nfunction render(items) {\n  const text = items.join(', ');\n" +
            "  document.getElementById('out').textContent = text;\n  return text.length;\n}"
        Files.writeString(dir.resolve("src/widget.js"), widget)
        Files.writeString(dir.resolve("js/widget.js"), "/* bundled */\n$widget\n//# sourceMappingURL=widget.js.map\n")
        // The map names ../src/widget.js as the source of the bundled js/widget.js, which has one
        // extra header line.
        Files.writeString(dir.resolve("js/widget.js.map"), """{"version":3,"sources":["../src/widget.js"],"mappings":";AAAA${";AACA".repeat(5)}"}""")
        Files.writeString(dir.resolve("js/page.js"),
            "const fruit = ['apple', 'pear'];\nfunction start() {\n  const count = render(fruit);\n  window.result = { count, fruit };\n}\nstart();\n")
        Files.writeString(dir.resolve("run-configurations.json"),
            """[{"id":"web","launch":{"mode":"exec","executable":"node","args":["serve.js"]},"attachDebugger":true}]""")
        host = ExampleHost(dir, dir.resolve(".data"))
        // browserRuns counts only Chromium processes whose command line holds the data folder's
        // absolute path, which keeps other browsers out.
        val profile = dir.resolve(".data").toAbsolutePath().toString()
        fun browserRuns() = ProcessHandle.allProcesses().anyMatch { p -> p.info().commandLine().orElse("").let { "chromium" in it && profile in it } }
        ask("lines js/page.js 1")
        ask("lines src/widget.js 3")
        ask("open web")
        // a plain script's first line, before it runs
        val first = pause()
        assertEquals("page js/page.js:1", "${first.threadName} ${at(first)}")
        assertTrue(browserRuns())
        ask("continue run-1")
        val mapped = pause()
        // The render frame maps back to src/widget.js, while the plain page.js frames keep their
        // own paths.
        assertEquals(listOf("render src/widget.js:3", "start js/page.js:3", "(anonymous) js/page.js:6"),
            mapped.frames.map { "${it.name} ${it.path}:${it.line}" })
        val frame = mapped.frames[0].id
        val items = (ask("variables $frame") as DebugVariablesResponse).variables.first { it.name == "items" }
        assertEquals("Array(2)" to 2, items.value to items.size)
        assertEquals("\"apple+pear\"", eval(frame, "items.join('+')"))
        ask("continue run-1")
        // Detaching leaves no pause behind and, once the last tab closes, the browser process
        // exits.
        ask("detach run-1")
        assertEquals(emptyList<DebugPauseResponse>(), host.client.observePauses().value)
        assertFalse(browserRuns(), "the browser closes with its last tab")
    }
}
