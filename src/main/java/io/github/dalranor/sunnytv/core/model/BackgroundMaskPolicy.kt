/*
 * Computes background-mask alpha for positions from 0 (top) to 1 (bottom). Every input passes
 * through fraction, which clamps to 0..1 and uses the fallback only for NaN or infinity. Edge
 * fades come from edgeAlpha, and alphaAt stacks them over the overall opacity.
 */
package io.github.dalranor.sunnytv.core.model

import kotlin.math.roundToInt

object BackgroundMaskPolicy {

    fun fraction(
        value: Float,
        fallback: Float = 0f,
    ): Float = if (value.isFinite()) value.coerceIn(0f, 1f) else fallback.coerceIn(0f, 1f)

    fun percent(value: Float): Int = (fraction(value) * 100).roundToInt()

    fun edgeAlpha(position: Float, width: Float, opacity: Float): Float {
        val clampedWidth = fraction(width)
        if (clampedWidth == 0f) return 0f
        val increase = (fraction(position) / clampedWidth).coerceIn(0f, 1f)
        // This is a smoothstep curve: position 0.1 with width 0.2 gives increase 0.5 and eased
        // 0.5, so half the opacity; at or past the width the alpha is 0.
        val eased = increase * increase * (3f - 2f * increase)
        return fraction(opacity) * (1f - eased)
    }

    fun scrollingBottomWidth(width: Float): Float =
        fraction(width).takeIf { it > 0f } ?: 0.3f

    fun scrollingBottomEnd(width: Float, scroll: Float): Float {
        // A zero width uses the 0.3 default and pushes the end to 1.3; scroll 1 moves the end to 0
        // either way.
        val base = if (fraction(width) == 0f) {
            1f + scrollingBottomWidth(width)
        } else {
            1f
        }
        return base * (1f - fraction(scroll))
    }

    fun scrollingBottomAlpha(
        position: Float,
        width: Float,
        opacity: Float,
        scroll: Float,
    ): Float = edgeAlpha(
        position = scrollingBottomEnd(width, scroll) - fraction(position),
        width = scrollingBottomWidth(width),
        opacity = opacity,
    )

    fun overall(settings: AppSettings, settingsPage: Boolean = false): Float = fraction(
        if (settingsPage) settings.settingsBackgroundMaskOpacity else settings.backgroundMaskOpacity,
        fallback = 0.76f,
    )

    /**
     * Three masks stack as 1 minus the product of their transparencies. At position 0, with
     * overall 0.76 and top opacity 0.55, the bottom fade is 0, so the result is 1 − 0.24 × 0.45 =
     * 0.892.
     */
    fun alphaAt(
        position: Float,
        settings: AppSettings,
        settingsPage: Boolean = false,
    ): Float = 1f - ((1f - overall(settings, settingsPage)) *
        (1f - edgeAlpha(
            position = position,
            width = fraction(settings.backgroundTopWidth, fallback = 0.2f),
            opacity = fraction(settings.backgroundTopOpacity, fallback = 0.55f),
        )) *
        (1f - edgeAlpha(
            position = 1f - fraction(position),
            width = fraction(settings.backgroundBottomWidth, fallback = 0.3f),
            opacity = fraction(settings.backgroundBottomOpacity, fallback = 0.7f),
        )))
}
