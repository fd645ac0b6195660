/*
 * Clamps, defaults, formats and steps a glass opacity fraction between 0 and 1. normalize turns
 * NaN, infinite or negative input into -1, and effective replaces that with a default chosen by
 * material.
 */
package io.github.dalranor.sunnytv.core.model

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt

object GlassOpacityPolicy {
    const val MIN = 0f
    const val MAX = 1f

    fun normalize(value: Float): Float =
        if (value.isFinite() && value >= MIN) value.coerceIn(MIN, MAX) else -1f

    fun effective(value: Float, material: String): Float =
        normalize(value).takeIf { it >= 0f }
            ?: if (material == "frosted") MORE_TRANSPARENT_DEFAULT else MORE_OPAQUE_DEFAULT

    fun percent(value: Float): Int =
        (value.coerceIn(MIN, MAX) * 100f).roundToInt()

    fun step(value: Float, direction: Int): Float {
        val current = value.coerceIn(MIN, MAX)
        return when {
            // The 0.0001 nudge absorbs float error at tenth boundaries: 0.35 steps up to
            // (floor(3.5001) + 1) / 10 = 0.4 and down to (ceil(3.4999) - 1) / 10 = 0.3.
            direction > 0 -> ((floor(current * 10f + 0.0001f) + 1f) / 10f).coerceIn(MIN, MAX)
            direction < 0 -> ((ceil(current * 10f - 0.0001f) - 1f) / 10f).coerceIn(MIN, MAX)
            else -> current
        }
    }

    fun fromFraction(fraction: Float): Float =
        MIN + fraction.coerceIn(0f, 1f) * (MAX - MIN)

    fun snap(value: Float): Float =
        ((value.coerceIn(MIN, MAX) * 10f).roundToInt() / 10f).coerceIn(MIN, MAX)

    private const val MORE_TRANSPARENT_DEFAULT = 0.6f
    private const val MORE_OPAQUE_DEFAULT = 0.04f
}
