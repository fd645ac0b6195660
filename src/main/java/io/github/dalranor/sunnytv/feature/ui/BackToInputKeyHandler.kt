/*
 * Moves focus up to the input when the up arrow is pressed, and reports whether the event was
 * consumed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class BackToInputKeyHandler(
    private val input: FocusRequester
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events are handled, and requestFocus runs only for the up key, so a failed
        // focus move leaves the event unconsumed.
        return event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && input.requestFocus(FocusDirection.Up)
    }
}
