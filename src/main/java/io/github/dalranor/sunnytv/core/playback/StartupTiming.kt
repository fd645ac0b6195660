/*
 * Turns four startup timestamps into per-stage durations, using null for any stage whose
 * timestamps are negative or out of order.
 */
package io.github.dalranor.sunnytv.core.playback

internal object StartupTiming {
    fun between(
        start: Long,
        end: Long,
    ): Long? {
        // A negative start or an end before the start gives null, while equal timestamps give 0,
        // e.g. between(100, 100) = 0.
        if (start < 0L || end < start) return null
        return end - start
    }

    fun measure(
        request: Long,
        source: Long,
        engine: Long,
        frame: Long,
    ): StartupDurations {
        // The first-frame delta is checked on its own, so an invalid earlier
        // timestamp does not discard it.
        val firstFrame = between(engine, frame)
        val validTimeline = request >= 0L &&
            source >= request &&
            engine >= source &&
            frame >= engine
        // One out-of-order pair, e.g. source 50 before request 80, nulls all three request-based
        // durations but keeps firstFrame.
        return if (!validTimeline) {
            StartupDurations(null, null, null, firstFrame)
        } else {
            StartupDurations(
                total = frame - request,
                sourceResolution = source - request,
                engineSetup = engine - source,
                firstFrame = firstFrame,
            )
        }
    }
}
