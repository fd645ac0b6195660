/*
 * Turns a key press on a group tile into a move into the channel grid. The returned handler reacts
 * only to the key-down of the direction that points toward the grid, then hands off to
 * enterChannels. That function focuses the first channel at once when it can, or else scrolls the
 * grid to the top in a coroutine and retries after a frame.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import io.github.dalranor.sunnytv.source.iptv.TvChannel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returning true consumes the event. Key-up events, other keys and an empty channel list return
 * false, so those events keep propagating.
 */
internal fun groupKeyHandler(
    handset: Boolean,
    visible: List<TvChannel>,
    listState: LazyGridState,
    firstChannel: FocusRequester,
    scope: CoroutineScope,
): (KeyEvent) -> Boolean = { event ->
    event.type == KeyEventType.KeyDown && event.key == (if (handset) Key.DirectionDown else Key.DirectionRight) &&
        enterChannels(visible, listState, firstChannel, scope)
}

// Moves focus to the first channel, scrolling the grid back to the top first when needed.
internal fun enterChannels(channels: List<TvChannel>, channelGridState: LazyGridState, firstChannelToken: FocusRequester, scope: CoroutineScope): Boolean {
    if (channels.isEmpty()) return false
    // The direct focus request runs only when the grid is already at item 0. A scrolled grid, or a
    // request that reports false, takes the deferred path instead.
    if (channelGridState.firstVisibleItemIndex != 0 || !requestSearchFocus(firstChannelToken, FocusDirection.Down)) {
        scope.launch {
            channelGridState.scrollToItem(0)
            // Waiting one frame lets the first item be composed and its requester attached before
            // focus is requested again.
            withFrameNanos {}
            requestSearchFocus(firstChannelToken, FocusDirection.Down)
        }
    }
    // Returns true even when focus moves only later in the coroutine, so the key press is still
    // consumed.
    return true
}
