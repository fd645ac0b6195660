package io.github.dalranor.sunnytv.core.model

object ViewportPolicy {
    /**
     * Scroll delta that brings the item at [offset] with [size] into the
     * [top]..[bottom] viewport, rounded up to whole rows when [rowStep] is positive.
     */
    fun reveal(
        offset: Float,
        size: Float,
        top: Float,
        bottom: Float,
        rowStep: Float = 0f,
    ): Float {
        if (
            !offset.isFinite() || !size.isFinite() ||
            bottom <= top || size <= 0f
        ) return 0f
        if (size > bottom - top) {
            // An item taller than the viewport is top-aligned only when its start lies outside;
            // otherwise it stays put.
            return if (offset < top || offset >= bottom) offset - top else 0f
        }
        val adjustment = when {
            offset < top - 0.5f -> offset - top
            offset + size > bottom + 0.5f -> offset + size - bottom
            else -> 0f
        }
        if (adjustment == 0f || rowStep <= 0f || !rowStep.isFinite()) return adjustment
        // Example: adjustment 130 with rowStep 100 scrolls ceil(1.3) = 2 rows, 200; -130 gives
        // -200.
        return kotlin.math.ceil(kotlin.math.abs(adjustment) / rowStep).coerceAtLeast(1f) *
            rowStep * kotlin.math.sign(adjustment)
    }

    fun skipRightControl(centerX: Float, viewportWidth: Float): Boolean =
        viewportWidth <= 0f || centerX < viewportWidth * (2f / 3f)
}
