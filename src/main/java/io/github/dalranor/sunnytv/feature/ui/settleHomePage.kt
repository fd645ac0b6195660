/*
 * Moves the home page with hero index 0, then tells the bridge to enter content.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos

internal suspend fun settleHomePage(
    list: LazyListState,
    heroExtentPx: Float,
    motion: MotionTokens,
    bridge: NavigationBridge?,
) {
    list.moveHomePage(heroIndex = 0, heroExtentPx = heroExtentPx, motion = motion)
    // Waits for the next frame before notifying the bridge.
    withFrameNanos {}
    bridge?.enterContent()
}
