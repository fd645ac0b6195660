/*
 * Focus goes to the channel row only after the lazy list has scrolled it into composition.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * 频道面板打开后把初始焦点交给目标频道行。
 *
 * 先把列表滚到 [entryIndex]，等待两个绘制帧，然后再请求焦点。
 */
internal suspend fun focusChannelEntry(
    channelState: LazyListState,
    entryIndex: Int,
    channelFocus: FocusRequester,
) {
    channelState.scrollToItem(entryIndex)
    // Waiting for two frames lets the scrolled-to row compose and lay out before focus is
    // requested.
    withFrameNanos {}
    withFrameNanos {}
    // 请求焦点时抛出的异常被忽略。
    runCatching { channelFocus.requestFocus() }
}
