/*
 * Stores heights of the first 64 list items and turns the first visible item and its offset into
 * the share of a viewport scrolled past, from 0 to 1.
 */
package io.github.dalranor.sunnytv.core.model

class BannerScrollTracker {

    private val heights = mutableMapOf<Int, Int>()

    fun measure(index: Int, height: Int) {
        if (index !in 0 until 64) return
        if (height < 0) return
        heights[index] = height
    }

    fun fraction(
        firstIndex: Int,
        firstOffset: Int,
        spacing: Int,
        viewport: Float,
    ): Float {
        if (!viewport.isFinite() || viewport <= 0f) return 0f
        if (firstIndex >= 64) return 1f

        var consumed = firstOffset.coerceAtLeast(0).toFloat()
        for (index in 0 until firstIndex.coerceAtLeast(0)) {
            // An unmeasured earlier item counts as fully scrolled. For example, height 300,
            // spacing 20, offset 40, firstIndex 1 and viewport 1000 give 360 / 1000 = 0.36.
            val height = heights[index] ?: return 1f
            consumed += height + spacing.coerceAtLeast(0)
            if (consumed >= viewport) return 1f
        }
        return BackgroundMaskPolicy.fraction(consumed / viewport)
    }
}
