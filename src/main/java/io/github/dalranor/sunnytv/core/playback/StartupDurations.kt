package io.github.dalranor.sunnytv.core.playback

/** Start-up phases of one playback in milliseconds; null where the timestamps were not in order. */
data class StartupDurations(
    val total: Long?,
    val sourceResolution: Long?,
    val engineSetup: Long?,
    val firstFrame: Long?,
)
