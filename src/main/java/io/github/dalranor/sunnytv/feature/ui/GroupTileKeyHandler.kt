package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import io.github.dalranor.sunnytv.source.iptv.TvChannel

import kotlinx.coroutines.CoroutineScope

/**
 * Consumes only a KeyDown of the key that points toward the grid: Down on handset, Right
 * otherwise. enterChannels runs only for that key, and its result decides consumption. All other
 * events return false and pass on.
 */
private fun groupKeyHandler(
    handset: Boolean,
    visible: List<TvChannel>,
    listState: LazyGridState,
    firstChannel: FocusRequester,
    scope: CoroutineScope,
): (KeyEvent) -> Boolean = { event ->
    event.type == KeyEventType.KeyDown && event.key == (if (handset) Key.DirectionDown else Key.DirectionRight) &&
        enterChannels(visible, listState, firstChannel, scope)
}
