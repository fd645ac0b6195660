/*
 * Moves the home screen from the hero down to the libraries row: it raises heroTransitioning,
 * scrolls one page, focuses the libraries row, and always clears the flag, even on cancellation.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

internal suspend fun homeHeroDown(
    axis: TvFocusMotion,
    listState: LazyListState,
    heroExtentPx: Float,
    tokens: MotionTokens,
    librariesFocus: FocusRequester,
    heroTransitioning: MutableState<Boolean>,
) {
    heroTransitioning.value = true
    try {
        axis.horizontal = false
        listState.moveHomePage(1, heroExtentPx, tokens)
        // Waiting one frame lets the scroll lay out before focus is requested.
        withFrameNanos {}
        librariesFocus.requestFocus()
        withFrameNanos {}
        withFrameNanos {}
    } finally {
        heroTransitioning.value = false
    }
}
