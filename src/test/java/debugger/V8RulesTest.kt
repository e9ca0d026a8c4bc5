/*
 * Tests how script URLs reported by V8 are tied back to files under a temporary folder, and how
 * CDP remote objects are shown as text. Source maps are decoded from VLQ mappings and looked up in
 * both directions. FileScriptResolver handles Node script URLs, while SourceResolver handles page
 * URLs from a dev server and fetches map text through a lambda that records each URL. Each test
 * builds its resolvers from a fresh DebugContext rooted at the temp folder.
 */
package debugger

import com.altatix.client.Json
import com.altatix.client.response.DebugRecordingResponse
import com.altatix.debugger.DebugLimits
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** Source maps, script URLs to the folder's files, and CDP values shown. */
class V8RulesTest {
    /**
     * JUnit gives each test a new folder; context() passes it for both of DebugContext's path
     * arguments.
     */
    @TempDir lateinit var dir: Path

    /**
     * The listener ignores both callbacks, the clock lambda always returns 0, and the last two
     * lambdas do nothing.
     */
    private fun context() = DebugContext("run-1", SourceFileIndex(dir, emptyList()), SymbolResolver.EMPTY, object : RecordingListener {
        override fun onRecordingUpdate(r: DebugRecordingResponse) {}
        override fun notifyBreakpointsChanged() {}
    }, DebugLimits(), { 0L }, dir, dir, null, { _, _ -> }, {})

    @Test
    fun sourceMapDecodesVlqAndLooksUpBothWays() {
        // multi-digit and negative deltas, an unmapped segment, fields that accumulate across lines
        val rows = SourceMap.decodeMappings("AAAA,gBCCE;G;KADK")
        // Each row holds four ints per segment: generated column, source index, original line,
        // original column. The column-only segment gets -1 for the rest. Source, line and column
        // carry over from earlier rows, so row 2's source 1 and column 7 build on row 0's last
        // segment.
        assertEquals(listOf(listOf(0, 0, 0, 0, 16, 1, 1, 2), listOf(3, -1, -1, -1), listOf(5, 1, 0, 7)), rows.map { it.toList() })
        // '!' is not a base64 VLQ digit, so decoding fails.
        assertThrows<IllegalArgumentException> { SourceMap.decodeMappings("A!") }
        val map = SourceMap.parse("""{"version":3,"sourceRoot":"src","sources":["a.js","b.js"],"mappings":"AAAA,gBCCE;G;KADK"}""", dir)!!
        // Sources resolve against dir plus sourceRoot.
        val (a, b) = dir.resolve("src/a.js") to dir.resolve("src/b.js")
        assertEquals(listOf(b to 2, a to 1, null, b to 1, null),
            listOf(map.originalPosition(0, 20), map.originalPosition(0, 3), map.originalPosition(1, 0), map.originalPosition(2, 0), map.originalPosition(9, 0)))
        assertEquals(listOf(0 to 16, 2 to 5, 0 to 0, null), listOf(map.generatedPosition(b, 2), map.generatedPosition(b, 1), map.generatedPosition(a, 1), map.generatedPosition(a, 5)))
        // an index map's sections are offset; webpack:// sources land under the base
        val indexed = SourceMap.parse("""{"version":3,"sections":[{"offset":{"line":10,"column":4},"map":{"version":3,"sources":["webpack://app/./c.js"],"mappings":"AAAA;AACA"}}]}""", dir)!!
        val c = dir.resolve("c.js")
        // The section offset shifts every line by 10 but only the first row's column by 4.
        assertEquals(listOf(10 to 4, 11 to 0), listOf(indexed.generatedPosition(c, 1), indexed.generatedPosition(c, 2)))
        assertEquals(c to 2, indexed.originalPosition(11, 0))
        // Only version 3 maps are accepted.
        assertNull(SourceMap.parse("""{"version":2,"sources":[],"mappings":""}""", dir))
    }

    @Test
    fun nodeScriptUrlsMapToTheFolder() {
        val resolver = FileScriptResolver(context())
        // The space in the folder name arrives percent-encoded in the file URI.
        val plain = resolver.create("1", dir.resolve("a b/app.js").toUri().toString(), "")!!
        assertEquals(listOf(true, 2 to 0), listOf(plain.matches("a b/app.js"), plain.resolveLocation("a b/app.js", 3)))
        assertEquals(Triple("a b/app.js", 5, null), plain.mapPosition(4, 0))
        // Node's internal scripts get no resolver.
        assertNull(resolver.create("2", "node:internal/main", ""))
        // A path outside the folder keeps its URL in the third element and has no relative path.
        assertEquals(Triple(null, 1, "/elsewhere/x.js"), resolver.create("3", "/elsewhere/x.js", "")!!.mapPosition(0, 0))
        val map = "data:application/json;base64," + Base64.getEncoder().encodeToString(
            """{"version":3,"sources":["../src/app.ts"],"mappings":";;AAAA"}""".toByteArray())
        // "../src/app.ts" resolves from dist, and the ";;" places the segment on generated row 2.
        val built = resolver.create("4", dir.resolve("dist/app.js").toString(), map)!!
        assertEquals(listOf(true, 2 to 0), listOf(built.matches("src/app.ts"), built.resolveLocation("src/app.ts", 1)))
        assertEquals(Triple("src/app.ts", 1, null), built.mapPosition(2, 0))
        // a library's map is not read
        assertNull(resolver.create("5", dir.resolve("node_modules/m/i.js").toString(), map)!!.sourceMap)
    }

    @Test
    fun pageScriptUrlsMapToTheServedFolder() {
        Files.createDirectories(dir.resolve("assets"))
        Files.writeString(dir.resolve("assets/app.js"), "")
        val fetched = mutableListOf<String>()
        val resolver = SourceResolver(context(), URI("http://localhost:5173/"), dir) { url ->
            fetched += url.toString()
            """{"version":3,"sources":["../src/main.ts"],"mappings":"AAAA"}"""
        }
        val app = resolver.create("1", "http://127.0.0.1:5173/assets/app.js?v=2", "app.js.map")!!
        assertEquals(Triple("src/main.ts", 1, null), app.mapPosition(0, 0))
        // The map is fetched exactly once.
        assertEquals(listOf("http://127.0.0.1:5173/assets/app.js.map"), fetched)
        // An /@fs URL carries an absolute path under dir.
        assertEquals(Triple("assets/app.js", 1, null), resolver.create("2", "http://localhost:5173/@fs$dir/assets/app.js", "")!!.mapPosition(0, 0))
        // A different port is not the served origin.
        assertNull(resolver.create("3", "http://localhost:5174/assets/app.js", ""))
        assertNull(resolver.create("5", "http://localhost:5173/node_modules/.vite/deps/react.js", "react.js.map")!!.sourceMap)
    }

    @Test
    fun remoteObjectsAreShown() {
        fun node(json: String) = Json.mapper.readTree(json)
        val shown = listOf(
            """{"type":"string","value":"a\"b\n"}""", """{"type":"object","subtype":"null","value":null}""",
            """{"type":"function","description":"function f(x) {\n  return x;\n}"}""", """{"type":"bigint","unserializableValue":"10n"}""",
            """{"type":"object","className":"Cart","description":"Cart"}""", """{"type":"boolean","value":true}""", """{"type":"undefined"}""",
        ).map { RemoteObjectFormatter.formatValue(node(it)) }
        // Strings are re-quoted with escapes, and a function shows ƒ plus only the first line of
        // its description.
        assertEquals(listOf("\"a\\\"b\\n\"", "null", "ƒ function f(x) {", "10n", "Cart", "true", "undefined"), shown)
        // A size is read from the parenthesised count only for array and map subtypes.
        assertEquals(listOf(3, 2, null), listOf("""{"subtype":"array","description":"Array(3)"}""", """{"subtype":"map","description":"Map(2)"}""",
            """{"type":"object","description":"Foo(3)"}""").map { RemoteObjectFormatter.getCollectionSize(node(it)) })
    }
}
