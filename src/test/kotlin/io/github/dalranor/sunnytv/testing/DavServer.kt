/*
 * Starts rclone's WebDAV server on a temporary folder that the caller fills first, then waits
 * until its loopback port accepts connections; close stops the process and deletes the folder.
 */
package io.github.dalranor.sunnytv.testing

import java.io.Closeable
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** Debian's rclone serving a temporary folder over WebDAV on loopback, as CloudDrive2 would. */
class DavServer(fill: (File) -> Unit) : Closeable {
    val folder: File = Files.createTempDirectory("dav").toFile().also(fill)
    /**
     * The socket on port 0 gets a free port and is closed at once, so rclone can bind that number.
     */
    private val port = ServerSocket(0).use { it.localPort }
    val baseUrl = "http://127.0.0.1:$port/"
    private val rclone = ProcessBuilder(
        "rclone", "serve", "webdav", folder.path, "--addr", "127.0.0.1:$port",
        "--user", USER, "--pass", PASSWORD, "--config", "/dev/null",
    ).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()

    init {
        val deadline = System.currentTimeMillis() + 15_000
        // Retries every 100 ms and throws if rclone exits or 15 seconds pass.
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(rclone.isAlive && System.currentTimeMillis() < deadline) { "rclone did not start" }
            Thread.sleep(100)
        }
    }

    override fun close() {
        rclone.destroy()
        rclone.waitFor()
        folder.deleteRecursively()
    }

    companion object {
        const val USER = "tv"
        const val PASSWORD = "secret"
    }
}
