/*
 * Turns a script URL reported by the debuggee into a ScriptSource with a local file path and a
 * source map that is loaded on demand. URLs are accepted only when their scheme, port and host
 * match baseUri, and loopback names count as one host. A URL path maps to a file under rootDir, or
 * to an absolute path after an /@fs prefix. Source maps are read inline from data: URLs or fetched
 * through fetchText, and resolvePath resolves each map source against that map's URI.
 */
package debugger

import java.net.URI
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path

class SourceResolver(
    private val roots: DebugContext,
    private val baseUri: URI,
    private val rootDir: Path,
    private val fetchText: (URI) -> String?,
) : DebugHandleFactory {

    override fun create(scriptId: String, url: String, sourceMapUrl: String): ScriptSource? {
        val uri = runCatching { URI(url) }.getOrNull() ?: return null
        // Scripts from any other server get no ScriptSource, so callers must handle null.
        if (!uri.isSameServer()) return null

        val rawPath = uri.rawPath ?: ""
        val resolvedPath = rawPath.resolveLocalFile()

        // The source map is not read until loadSource runs, and it yields null when no map URL was
        // given or the script lies under an ignored path such as node_modules.
        return ScriptSource(
            scriptId = scriptId,
            url = url,
            path = resolvedPath,
            relativePath = resolvedPath?.let { roots.relativeToRoot(it.toString()) },
            loadSource = {
                if (sourceMapUrl.isEmpty() || uri.path.orEmpty().isIgnoredPath()) null
                else uri.loadSourceMap(sourceMapUrl)
            },
            roots = roots,
        )
    }

    private fun URI.isSameServer(): Boolean = scheme == baseUri.scheme &&
        port == baseUri.port &&
        (host == baseUri.host ||
            (host in LOCAL_HOSTS && baseUri.host in LOCAL_HOSTS))

    private fun URI.loadSourceMap(mapUrl: String): SourceMap? {
        if (mapUrl.startsWith("data:")) {
            return SourceMap.parseSourceMap(DataUrlDecoder.decode(mapUrl)) { jsonPath: String ->
                jsonPath.resolvePath(this@loadSourceMap)
            }
        }

        // A relative map URL resolves against the script URI, and a map hosted on a different
        // server is skipped.
        val resolved = runCatching { resolve(mapUrl) }
            .getOrNull()
            ?.takeIf { it.isSameServer() }
            ?: return null

        val text = fetchText(resolved) ?: return null
        return SourceMap.parseSourceMap(text) { jsonPath: String -> jsonPath.resolvePath(resolved) }
    }

    private fun String.resolvePath(base: URI): Path? = when {
        startsWith("file://") -> runCatching { Path.of(URI(this)).normalize() }.getOrNull()

        // webpack://<namespace>/./path?query -> path under the root directory
        startsWith("webpack://") -> rootDir.resolve(
            removePrefix("webpack://").substringAfter('/').removePrefix("./").substringBefore('?')
        ).normalize()

        contains("://") -> null

        // An absolute path counts as a file system path only when that file exists; otherwise it
        // falls through to URL resolution below.
        startsWith("/") && Files.isRegularFile(Path.of(this)) -> Path.of(this).normalize()

        else -> runCatching { base.resolve(replace(" ", "%20")) }.getOrNull()?.let { resolved ->
            resolved.rawPath.orEmpty()
                .resolveLocalFile()
                ?: rootDir.resolve(
                    // A literal plus sign stays one, as in resolveLocalFile.
                    URLDecoder.decode(resolved.rawPath.orEmpty().replace("+", "%2B"), Charsets.UTF_8).removePrefix("/")
                ).normalize()
        }
    }

    private fun String.resolveLocalFile(): Path? {
        if (isEmpty() || this == "/") return null

        // Plus is percent-encoded first so URLDecoder keeps it literal instead of making it a
        // space; e.g. /a+b.js stays a+b.js.
        val decoded = runCatching { URLDecoder.decode(replace("+", "%2B"), Charsets.UTF_8) }
            .getOrNull() ?: return null

        // "/@fs/" marks an absolute file system path; everything else is relative to the root
        val path = runCatching {
            if (decoded.startsWith("/@fs/")) Path.of(decoded.removePrefix("/@fs"))
            else rootDir.resolve(decoded.removePrefix("/")).normalize()
        }.getOrNull() ?: return null

        return path.takeIf { Files.isRegularFile(it) }
    }

    /**
     * E.g. /assets/node_modules_x.js is ignored by its file name prefix, and
     * /src/node_modules/y.js by its path part.
     */
    private fun String.isIgnoredPath(): Boolean =
        IGNORED_PATH_PARTS.any { contains(it) } || substringAfterLast('/').startsWith(NODE_MODULES_CHUNK_PREFIX)

    companion object {
        private const val NODE_MODULES_CHUNK_PREFIX = "node_modules_"
        private val LOCAL_HOSTS = setOf("localhost", "127.0.0.1", "[::1]", "::1")
        private val IGNORED_PATH_PARTS = listOf("/node_modules/", "/.vite/", "/@vite/", "/@react-refresh")
    }
}
