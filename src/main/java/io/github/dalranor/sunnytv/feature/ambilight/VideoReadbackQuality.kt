/*
 * Decides from the cost of each finished video copy whether sampling may use the fine grid, must
 * slow to low frequency, or should stop. reset starts a new probe, complete takes each cost with
 * the current time, and cooldown turns a cost into a wait. The first cost decides fine mode. A
 * cost of 250 ms or more turns fine mode off until reset, and a cost of 2000 ms or more suspends
 * readback until reset.
 */
package io.github.dalranor.sunnytv.feature.ambilight

internal class VideoReadbackQuality {
    var fine = false
        private set

    var suspended = false
        private set

    var lowFrequency = false
        private set

    private var probing = true
    private var fastSamples = 0
    private var fineBlocked = false
    private var retryAt = 0L

    fun reset() {
        fine = false
        suspended = false
        lowFrequency = false
        probing = true
        fineBlocked = false
        retryAt = 0L
        fastSamples = 0
    }

    fun complete(costMs: Long, nowMs: Long) {
        if (suspended) return
        if (costMs >= SUSPEND_READBACK_MS) {
            suspended = true
            fine = false
            return
        }
        if (VideoReadbackPacing.blocksPlayback(costMs)) {
            // A stall on the coarse grid leaves no cheaper grid, so the wait is raised to at least
            // five seconds instead.
            if (!fine) lowFrequency = true
            fine = false
            fineBlocked = true
            probing = false
            fastSamples = 0
            retryAt = nowMs + RETRY_DELAY_MS
            return
        }
        if (fine) {
            if (costMs > FINE_FRAME_RISK_MS) {
                fine = false
                retryAt = nowMs + RETRY_DELAY_MS
                fastSamples = 0
            }
            return
        }
        if (probing) {
            probing = false
            fine = costMs <= FINE_START_MS
            retryAt = nowMs + RETRY_DELAY_MS
            return
        }
        // Any cost over 16 ms restarts the count. The count caps at six and holds there until
        // retryAt passes.
        fastSamples = if (costMs <= FAST_FRAME_MS) (fastSamples + 1).coerceAtMost(RECOVERY_SAMPLES) else 0
        // 连续多次快速拷贝且已过重试时间后解除低频模式；从未被阻塞时才恢复精细模式。
        if (fastSamples >= RECOVERY_SAMPLES && nowMs >= retryAt) lowFrequency = false
        if (!fineBlocked && fastSamples >= RECOVERY_SAMPLES && nowMs >= retryAt) {
            fine = true
            fastSamples = 0
        }
    }

    /**
     * Example: a 20 ms cost at 30 fps gives a 13 ms frame gap against 180 ms of nine-fold cost, so
     * the wait is 180 ms, or 5000 ms in low-frequency mode.
     */
    fun cooldown(costMs: Long, fps: Int): Long = maxOf(
        VideoReadbackPacing.cooldown(costMs, fps),
        if (lowFrequency) LOW_MOTION_FRAME_MS else 0L,
    )

    private companion object {
        const val FINE_START_MS = 25L
        const val FINE_FRAME_RISK_MS = 60L
        const val FAST_FRAME_MS = 16L
        const val SUSPEND_READBACK_MS = 2_000L
        const val RECOVERY_SAMPLES = 6
        const val RETRY_DELAY_MS = 30_000L
        const val LOW_MOTION_FRAME_MS = 5_000L
    }
}
