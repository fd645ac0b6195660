/*
 * Decides which remote-control keys a TV text field consumes. Each event is first recorded for
 * focus motion, and then the first matching branch wins. Confirm keys turn a read-only field into
 * an editing one, Right leaves a read-only field, and Down or Up move to neighbouring controls
 * unless the field is compact. The editing and activatingInput states belong to the caller, who
 * watches them.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class FieldKeyHandler(
    private val inputMotion: TvFocusMotion,
    private val confirmToEdit: Boolean,
    private val rightWhenReadOnly: FocusRequester?,
    private val compact: Boolean,
    private val showVisibility: Boolean,
    private val next: FocusRequester?,
    private val keyboard: SoftwareKeyboardController?,
    private val visibilityRequester: FocusRequester,
    private val confirmRequester: FocusRequester,
    private val previous: FocusRequester?,
    private val editing: MutableState<Boolean>,
    private val activatingInput: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        inputMotion.record(event)
        return when {
            // Confirm keys are consumed on both down and up, so the field never receives them, but
            // editing starts only on key-up and only if it is not already on.
            confirmToEdit && event.key in listOf(
                Key.Enter,
                Key.NumPadEnter,
                Key.DirectionCenter,
            ) -> {
                if (event.type == KeyEventType.KeyUp && !editing.value) {
                    activatingInput.value = true
                    editing.value = true
                }
                true
            }
            // This branch is reached only by non-confirm keys. It returns requestFocus's result,
            // so if the move fails the event propagates.
            confirmToEdit && !editing.value && rightWhenReadOnly != null &&
                event.type == KeyEventType.KeyDown &&
                event.key == Key.DirectionRight -> {
                rightWhenReadOnly.requestFocus(FocusDirection.Right)
            }
            // Hiding the keyboard before moving focus keeps it from staying open over the next
            // control. The visibility toggle takes priority over the confirm button.
            !compact && event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown &&
                (showVisibility || next != null) -> {
                keyboard?.hide()
                if (showVisibility) {
                    visibilityRequester.requestFocus()
                } else {
                    confirmRequester.requestFocus()
                }
                true
            }
            !compact && event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp &&
                previous != null -> {
                keyboard?.hide()
                previous.requestFocus()
                true
            }
            else -> false
        }
    }
}
