/*
 * Runs DebugpyInstaller against a local HTTP server that serves zip files built in memory as
 * wheels. Each install registers a wheel under a path, builds a DebugpyRelease pointing at it with
 * its SHA-256 and size, and calls ensureInstalled. The tests check the version folder returned and
 * the removal of older versions. A bad checksum or a member path leaving the folder must end in a
 * 503 with nothing left on disk.
 */
package debugger

import com.altatix.debugger.python.DebugpyRelease
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DebugpyInstallerTest {
    private val wheels = mutableMapOf<String, ByteArray>()
    /**
     * Bound to port 0 on loopback so the system picks a free port, read back later through
     * server.address.port.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = wheels.getValue(ex.requestURI.path)
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    @AfterEach
    fun stop() = server.stop(0)

    /**
     * Each named entry gets the same one-line Python body; the zip stream is closed before
     * toByteArray, so the archive is complete.
     */
    private fun wheel(vararg names: String): ByteArray = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip -> names.forEach { zip.putNextEntry(ZipEntry(it)); zip.write("x = 1\n".toByteArray()) } }
    }.toByteArray()

    private fun install(dir: Path, name: String, wheel: ByteArray, sha: String? = null): Path {
        wheels["/$name"] = wheel
        // Without an explicit sha, this is the wheel's real digest as lowercase hex, so the check
        // passes.
        val hex = sha ?: MessageDigest.getInstance("SHA-256").digest(wheel).joinToString("") { "%02x".format(it) }
        val release = DebugpyRelease("1.8.0", URI("http://127.0.0.1:${server.address.port}/$name"), hex, wheel.size.toLong())
        return runBlocking { DebugpyInstaller(dir, release).ensureInstalled { _, _ -> } }
    }

    @Test
    fun installsTheWheelAndRemovesOlderVersions(@TempDir dir: Path) {
        // A leftover folder for an older version, which the install must remove.
        Files.createDirectories(dir.resolve("1.7.0/debugpy"))
        val path = install(dir, "good.whl", wheel("debugpy/__init__.py", "debugpy/server/api.py"))
        assertEquals(dir.resolve("1.8.0"), path)
        assertTrue(Files.isRegularFile(path.resolve("debugpy/server/api.py")))
        // Only the new version's folder remains.
        assertEquals(listOf("1.8.0"), Files.list(dir).use { s -> s.map { it.fileName.toString() }.toList() })
    }

    @Test
    fun refusesAWrongChecksumOrAnEscapingMember(@TempDir dir: Path) {
        val bad = assertThrows(LaunchException::class.java) {
            // Sixty-four zeros have the right length for a hex digest but do not match the wheel.
            install(dir, "good.whl", wheel("debugpy/__init__.py"), sha = "0".repeat(64))
        }
        assertEquals(503, bad.statusCode)
        val slip = assertThrows(LaunchException::class.java) {
            // The ../evil member would unpack outside the install folder.
            install(dir, "evil.whl", wheel("debugpy/__init__.py", "../evil"))
        }
        assertEquals(503, slip.statusCode)
        assertFalse(Files.exists(dir.resolve("evil")))
        // Neither refusal leaves a file or folder behind.
        assertEquals(0L, Files.list(dir).use { it.count() }) // nothing kept
    }
}
