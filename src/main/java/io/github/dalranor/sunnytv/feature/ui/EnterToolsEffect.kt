/*
 * Scrolls the grid to item 1 with toolsTopInsetPx as the scroll offset, while moving focus to
 * sortEntry. The scroll runs as its own coroutine in the caller's scope and is animated only when
 * motion is enabled. start suspends until that scroll ends, even if focus was never taken.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class EnterToolsEffect(
    private val toolsTopInsetPx: Int,
    private val motion: MotionTokens,
    private val gridState: LazyGridState,
    private val sortEntry: FocusRequester,
) {
    suspend fun start(scope: CoroutineScope) {
        val scroll = scope.launch {
            if (motion.enabled) {
                gridState.animateScrollToItem(1, toolsTopInsetPx)
            } else {
                gridState.scrollToItem(1, toolsTopInsetPx)
            }
        }
        // Lets one frame pass before the first focus request, so the launched scroll gets a frame
        // to begin.
        withFrameNanos { }
        // Retry focusing once per frame (up to 24 attempts) while the target may not be attached yet.
        var attempts = 0
        while (true) {
            // If requestFocus throws, the try counts as failed, the same as a false result.
            if (runCatching { sortEntry.requestFocus() }.getOrDefault(false)) break
            attempts += 1
            if (attempts >= 24) break
            withFrameNanos { }
        }
        scroll.join()
    }
}
