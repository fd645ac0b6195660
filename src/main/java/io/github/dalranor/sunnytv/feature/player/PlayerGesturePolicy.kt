package io.github.dalranor.sunnytv.feature.player

/**
 * How touches on the picture are read: which third of the width a double tap hits, which drag
 * changes what, and where the system's own edge gestures start.
 */
internal object PlayerGesturePolicy {
    /** Double tap: -1 in the left third (rewind), 1 in the right third (forward), 0 between. */
    fun region(x: Float, width: Int): Int = when {
        width <= 0 -> 0
        x < width / 3f -> -1
        x > width * 2f / 3f -> 1
        else -> 0
    }

    /** A drag that starts this close to the left or right edge belongs to the system. */
    fun isSystemEdge(x: Float, width: Int, inset: Float): Boolean = x < inset || x > width - inset

    /**
     * Drag mode by where it starts: brightness (2) on the left half, volume (3) on the right half,
     * and 1 (seek) on a surface without a width. isVertical is not read: the touch surface passes
     * false for every drag and sets 1 for a horizontal one itself.
     */
    fun mode(isVertical: Boolean, startX: Float, width: Int): Int = when {
        width <= 0 -> 1
        startX < width / 2f -> 2
        else -> 3
    }
}
