/*
 * Handles key events for the tile at position index among the visible entries. Down runs the
 * current exitDown callback and consumes the event. Right on the last entry sends focus to the
 * carousel. All other keys return false so default focus handling applies.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.github.dalranor.sunnytv.core.model.MediaEntry

private class QuickModifierKeyHandler(
    private val index: Int,
    private val visible: List<MediaEntry>,
    private val rowScope: RowScope,
    private val exitDown: State<() -> Unit>,
    private val carouselFocus: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts, so each press triggers once.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                // The state is read at event time, so the latest callback runs.
                exitDown.value()
                true
            }
            Key.DirectionRight -> {
                // Moving right past the last item hands focus back to the carousel
                if (index == visible.lastIndex) {
                    // Any exception from requestFocus, such as an unattached requester, is
                    // discarded, and the key still counts as handled.
                    runCatching { carouselFocus.requestFocus() }
                    true
                } else {
                    // Returning false lets focus move on to the next item.
                    false
                }
            }
            else -> false
        }
    }
}
