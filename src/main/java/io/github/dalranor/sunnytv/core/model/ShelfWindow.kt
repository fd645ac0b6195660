package io.github.dalranor.sunnytv.core.model

/**
 * The visible window of a shelf whose focused card is wider than the others. Slots count cards
 * from the window start; widths share one unit.
 */
object ShelfWindow {
    /**
     * Last slot at which the wide card still ends inside the viewport, with normal cards and gaps
     * before it. Never below 0, so the first slot always counts.
     */
    fun lastWideSlot(viewport: Float, wide: Float, normal: Float, gap: Float): Int =
        ((viewport - wide) / (normal + gap)).toInt().coerceAtLeast(0)

    /**
     * The window moves only as far as needed: a target left of the start becomes the start, a
     * target past lastWideSlot becomes that slot, and otherwise the start stays.
     */
    fun startFor(target: Int, start: Int, lastWideSlot: Int): Int = when {
        target < start -> target
        target - start > lastWideSlot -> target - lastWideSlot
        else -> start
    }

    /**
     * How far the row shifts left so the "all" tile after the last card shows: the visible cards
     * (the last still wide), their gaps and the tile, less the viewport, and 0 when all fit.
     */
    fun revealAllOffset(
        visibleCount: Int,
        normal: Float,
        wide: Float,
        gap: Float,
        more: Float,
        viewport: Float,
    ): Float {
        val cards = (visibleCount - 1).coerceAtLeast(0) * (normal + gap) + wide
        return (cards + gap + more - viewport).coerceAtLeast(0f)
    }
}
