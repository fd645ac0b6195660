/*
 * Intercepts key events before the focused child sees them and acts only on key-down. An Up press
 * with people present calls moveContent toward the item just before similarIndex with entryFocus,
 * and the event is consumed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import io.github.dalranor.sunnytv.core.model.MediaPerson
import kotlinx.coroutines.CoroutineScope

// Up moves the content back to the people row when it has entries.
internal fun Modifier.peopleKey(
    people: List<MediaPerson>,
    entryFocus: FocusRequester,
    similarIndex: Int,
    list: LazyListState,
    contentMoving: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    motion: MotionTokens,
) = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    when (event.key) {
        Key.DirectionUp -> if (people.isNotEmpty()) {
            // The target similarIndex - 1 is the list item just above the similar row. For
            // example, with similarIndex 4 the move aims at item 3.
            moveContent(coroutineScope, contentMoving, list, motion, similarIndex - 1, entryFocus)
            true
        } else {
            // Returning false lets an Up press with no people fall through to default focus
            // handling.
            false
        }
        else -> false
    }
}
