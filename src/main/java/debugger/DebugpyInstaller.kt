/*
 * Fetches a pinned debugpy wheel, checks it and unpacks it into one folder per version under
 * installDir. ensureInstalled runs callers one at a time, returns early when that version's
 * debugpy/__init__.py exists, and otherwise runs install on the IO dispatcher. install streams the
 * wheel into a temp file while hashing it, unpacks it into a dot-prefixed staging folder, then
 * moves that folder into place and deletes sibling version folders. Every failure is raised as a
 * LaunchException with status 503.
 */
package debugger

import com.altatix.debugger.python.DebugpyRelease

import java.io.IOException
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Duration
import java.util.zip.ZipInputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Installs debugpy into the app's own data folder rather than the user's site-packages.
 *
 * The wheel is downloaded with Java's HTTP client and checked against the release's
 * SHA-256; a checksum mismatch keeps nothing. It is a plain zip, unpacked with Java's
 * own reader, so no `unzip` is used and no PATH is assumed. Installed into
 * `<root>/<version>/`, so version always implies content.
 */
class DebugpyInstaller(
    private val installDir: Path,
    val release: DebugpyRelease = DebugpyRelease.loadBundled(),
    private val client: HttpClient = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build(),
) {
    /**
     * Held for the whole check-and-install, so two concurrent callers never both download; the
     * second one finds isInstalled true.
     */
    private val mutex = Mutex()

    fun versionDir(): Path = installDir.resolve(release.version)

    fun isInstalled(): Boolean =
        Files.isRegularFile(versionDir().resolve("debugpy").resolve("__init__.py"))

    /** Idempotent: returns the installed folder, downloading first if needed. */
    suspend fun ensureInstalled(onProgress: (done: Long, total: Long) -> Unit): Path = mutex.withLock {
        if (isInstalled()) return@withLock versionDir()
        // runInterruptible moves the blocking HTTP and file work off the caller's dispatcher, and
        // cancelling the coroutine interrupts that thread.
        runInterruptible(Dispatchers.IO) { install(onProgress) }
    }

    private fun install(onProgress: (done: Long, total: Long) -> Unit): Path {
        Files.createDirectories(installDir)
        val wheel = Files.createTempFile(installDir, ".debugpy-", ".whl")
        // The leading dot keeps this staging folder out of isOldVersionDir, so removeOldVersions
        // leaves it alone.
        val unpacking = installDir.resolve(".${release.version}.unpacking")
        try {
            download(wheel, onProgress)
            unpacking.toFile().deleteRecursively()
            unzip(wheel, unpacking)
            // The existing target is cleared first because the move does not replace an existing
            // folder; it may be partial or left by another run.
            versionDir().toFile().deleteRecursively()
            Files.move(unpacking, versionDir(), StandardCopyOption.ATOMIC_MOVE)
            removeOldVersions()
            return versionDir()
        } finally {
            Files.deleteIfExists(wheel)
            unpacking.toFile().deleteRecursively()
        }
    }

    private fun download(wheel: Path, onProgress: (done: Long, total: Long) -> Unit) {
        val response = try {
            client.send(
                HttpRequest.newBuilder(release.url)
                    .timeout(Duration.ofMinutes(10))
                    .GET()
                    .build(),
                HttpResponse.BodyHandlers.ofInputStream(),
            )
        } catch (e: IOException) {
            System.err.println("debugpy install: the download failed: $e")
            throw LaunchException(503, "debugpy could not be downloaded: check the connection and try again.")
        }
        // Any status but 200 fails, including 206 or 304; the body is closed so the connection is
        // not left open.
        if (response.statusCode() != 200) {
            response.body().close()
            throw LaunchException(503, "debugpy could not be downloaded (PyPI answered ${response.statusCode()}).")
        }

        val digest = MessageDigest.getInstance("SHA-256")
        try {
            DigestInputStream(response.body(), digest).use { digesting ->
                Files.newOutputStream(wheel).use { out ->
                    val buffer = ByteArray(64 * 1024)
                    var done = 0L
                    while (true) {
                        val read = digesting.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        // The total is the size declared by the release, not a response header, so
                        // done can pass it if the two disagree.
                        onProgress(done, release.bytes)
                    }
                }
            }
        } catch (e: IOException) {
            System.err.println("debugpy install: the download stopped: $e")
            throw LaunchException(503, "debugpy's download stopped part way. Try again.")
        }

        // Each byte becomes two lowercase hex digits, for example 0x0a gives "0a"; the comparison
        // is case-sensitive, so release.sha256 must be lowercase.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (hex != release.sha256) {
            throw LaunchException(
                503,
                "The debugpy that was downloaded is not the published one (its checksum differs), so it was not kept.",
            )
        }
    }

    /** Wheels are zips. Zip-slip hardened: a member that escapes dest stops the install. */
    private fun unzip(wheel: Path, dest: Path) {
        Files.createDirectories(dest)
        val root = dest.toAbsolutePath().normalize()
        ZipInputStream(Files.newInputStream(wheel)).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                val out = root.resolve(entry.name).normalize()
                // startsWith compares whole path components, so an entry named "../x" normalizes
                // to a path beside root and is rejected.
                if (!out.startsWith(root)) {
                    throw LaunchException(503, "The debugpy wheel holds a file outside its folder, so it was not kept.")
                }
                if (entry.isDirectory) {
                    Files.createDirectories(out)
                } else {
                    Files.createDirectories(out.parent)
                    // ZipInputStream signals end of stream at the end of the current entry, so
                    // copy writes only this entry's bytes.
                    Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING)
                }
            }
        }
    }

    private fun removeOldVersions() {
        val old = Files.list(installDir).use { entries -> entries.filter(::isOldVersionDir).toList() }
        for (d in old) d.toFile().deleteRecursively()
    }

    /**
     * Any directory not starting with a dot whose name differs from the current version counts as
     * old, including folders this class did not create.
     */
    private fun isOldVersionDir(d: Path): Boolean =
        Files.isDirectory(d) && d.fileName.toString() != release.version && !d.fileName.toString().startsWith(".")
}
