/*
 * Holds one debugpy release (version, download URI, sha256 and byte count), read by loadBundled
 * from a properties resource that ships with the build.
 */
package com.altatix.debugger.python

import java.net.URI
import java.util.Properties

data class DebugpyRelease(
    val version: String,
    val url: URI,
    val sha256: String,
    val bytes: Long,
) {
    companion object {
        fun loadBundled(): DebugpyRelease {
            val properties = Properties()
            // A relative name like this resolves against the class's package, so the file must sit
            // beside this class under com/altatix/debugger/python.
            val stream =
                DebugpyRelease::class.java.getResourceAsStream("debugpy-release.properties")
                    ?: error("This build names no debugpy release: debugpy-release.properties is missing.")
            // use closes the stream even when load throws.
            stream.use { properties.load(it) }
            // A missing key, a malformed url or a non-numeric bytes value throws here.
            return DebugpyRelease(
                properties.getProperty("version"),
                URI(properties.getProperty("url")),
                properties.getProperty("sha256"),
                properties.getProperty("bytes").toLong(),
            )
        }
    }
}
