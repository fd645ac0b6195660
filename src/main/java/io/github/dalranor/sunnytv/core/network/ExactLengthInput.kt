/*
 * Caps reads from a shared stream at `remaining` bytes and reports end of stream once the count
 * reaches zero. If the source ends early, require throws IllegalArgumentException. close does
 * nothing, so the underlying stream stays open for its owner.
 */
package io.github.dalranor.sunnytv.core.network

import java.io.InputStream

internal class ExactLengthInput(
    private val source: InputStream,
    var remaining: Long,
) : InputStream() {
    override fun read(): Int {
        if (remaining == 0L) return -1
        return source.read().also {
            require(it >= 0) { "Incomplete font upload" }
            remaining--
        }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return -1
        val limit = minOf(length.toLong(), remaining).toInt()
        return source.read(buffer, offset, limit).also {
            require(it >= 0) { "Incomplete font upload" }
            remaining -= it.toLong()
        }
    }

    override fun close() = Unit
}
