package io.github.dalranor.sunnytv.feature.ambilight

internal object VideoReadbackPacing {
    fun cooldown(costMs: Long, fps: Int): Long {
        // Cost is held to 0..10 s and fps to at least 1. For example, 10 ms at 30 fps waits
        // max(23, 90) = 90 ms.
        val capturedCost = costMs.coerceIn(0L, MAXIMUM_FRAME_COST_MS)
        val frameInterval = 1_000L / fps.coerceAtLeast(1)
        val frameGap = (frameInterval - capturedCost).coerceAtLeast(0L)

        // Keep the capture thread mostly idle: wait at least nine times the copy cost.
        return maxOf(frameGap, capturedCost * CPU_DIVISOR)
    }

    fun blocksPlayback(costMs: Long): Boolean = costMs >= PIPELINE_STALL_MS

    private const val MAXIMUM_FRAME_COST_MS = 10_000L
    private const val CPU_DIVISOR = 9L
    private const val PIPELINE_STALL_MS = 250L
}
