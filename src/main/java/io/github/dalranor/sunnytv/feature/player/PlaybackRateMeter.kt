/*
 * Counts bytes from any thread and turns them into a bytes-per-second rate between sample calls.
 */
package io.github.dalranor.sunnytv.feature.player

import java.util.concurrent.atomic.AtomicLong

internal class PlaybackRateMeter {
    private val bytes = AtomicLong()
    private var previousBytes = 0L
    private var previousTime: Long? = null

    fun addBytes(count: Int) {
        if (count > 0) bytes.addAndGet(count.toLong())
    }

    /**
     * For example, 50,000 new bytes over 500 ms give 100,000 bytes per second; the first call, or
     * a time that has not advanced, returns 0 but still resets the baseline.
     */
    fun sample(nowMs: Long): Double {
        val currentBytes = bytes.get()
        val measured = previousTime?.takeIf { nowMs > it }?.let {
            (currentBytes - previousBytes).coerceAtLeast(0L) * 1000.0 / (nowMs - it)
        } ?: 0.0
        previousTime = nowMs
        previousBytes = currentBytes
        return measured
    }
}
