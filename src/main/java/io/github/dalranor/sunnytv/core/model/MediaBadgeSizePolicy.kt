/*
 * Maps a badge size level to a scale factor; out-of-range levels clamp, so -1 gives 1.15 and 9
 * gives 1.75.
 */
package io.github.dalranor.sunnytv.core.model

object MediaBadgeSizePolicy {
    private val scales = floatArrayOf(1.15f, 1.30f, 1.45f, 1.60f, 1.75f)

    val levelCount: Int
        get() = scales.size

    fun scale(level: Int): Float = scales[level.coerceIn(scales.indices)]
}
