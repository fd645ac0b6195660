/*
 * Handles key events for the similar-items section. A Down press moves the content through
 * moveContent, using the stored scope, list state and motion tokens, and the event is consumed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import io.github.dalranor.sunnytv.core.model.MediaEntry

import kotlinx.coroutines.CoroutineScope

private class SimilarKeyHandler(
    private val similarIndex: Int,
    private val similar: List<MediaEntry>,
    private val similarEntryFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val contentMoving: MutableState<Boolean>,
    private val list: LazyListState,
    private val motion: MotionTokens,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
            // The focus requester is passed only when the similar list has entries, otherwise
            // null, and the move is flagged temporary.
            moveContent(scope, contentMoving, list, motion, similarIndex, if (similar.isNotEmpty()) similarEntryFocus else null, temporary = true)
            return true
        }
        // Key-up events and all other keys fall through unconsumed.
        return false
    }
}
