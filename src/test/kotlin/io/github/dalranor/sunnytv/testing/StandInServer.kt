package io.github.dalranor.sunnytv.testing

import java.io.Closeable
import java.io.File

/**
 * Runs one of the stand-in servers under stubs/ (or any server command) on loopback for a test.
 * The command must print "PORT <n>" as its first line once it listens on 127.0.0.1:<n>.
 */
class StandInServer(vararg command: String) : Closeable {
    private val process = ProcessBuilder(*command)
        .directory(File(System.getProperty("user.dir")))
        .redirectError(ProcessBuilder.Redirect.INHERIT)
        .start()
    val port: Int = process.inputStream.bufferedReader().readLine()
        ?.removePrefix("PORT ")?.trim()?.toIntOrNull()
        ?: error("stand-in did not start: ${command.joinToString(" ")}")
    val baseUrl = "http://127.0.0.1:$port/"

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
