package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

internal class LibraryScrollToTop(
    private val motion: MotionTokens,
    private val gridState: LazyGridState,
) {
    // Index 0 scrolls the grid back to the top; 0 and 1 are handled, anything else is not.
    suspend operator fun invoke(firstVisibleItemIndex: Int): Boolean =
        when (firstVisibleItemIndex) {
            0 -> {
                if (motion.enabled) gridState.animateScrollToItem(0) else gridState.scrollToItem(0)
                true
            }
            1 -> true
            else -> false
        }
}
