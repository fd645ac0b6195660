package io.github.dalranor.sunnytv.feature.ambilight

/**
 * Owns the reconnect attempt counter. Delays grow exponentially up to a cap,
 * and the number of attempts is limited.
 */
class LightReconnect {
    private var attempts = 0
    var cancelled = false
        private set

    fun reset() { attempts = 0; cancelled = false }
    fun cancel() { cancelled = true }

    /** Returns null after cancellation or after the retry cap is exhausted. */
    fun nextDelay(): Long? {
        if (cancelled || attempts >= 10) return null
        // Delays run 1.5, 3, 6, 12 s, then 24 s for the remaining attempts, ten in all.
        val exponent = attempts.coerceAtMost(4)
        attempts++
        return (1500L shl exponent).coerceAtMost(30_000L)
    }
}
