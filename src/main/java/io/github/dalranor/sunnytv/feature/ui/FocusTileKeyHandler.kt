/*
 * Turns holding a confirm key (Enter, numpad Enter or D-pad center) on a tile into a single
 * long-press callback. The shared longPressFired state marks that the current hold has already
 * fired. The matching key-up is then consumed so it is not treated as a click, and the flag is
 * reset on every confirm key-up.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlin.Unit
import kotlin.collections.listOf
import kotlin.jvm.functions.Function1

internal class FocusTileKeyHandler(
    private val onLongPress: (() -> Unit)?,
    private val longPressFired: MutableState<Boolean>,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        val onLongPress = onLongPress
        val key = event.key
        if (!listOf(Key(Key.Enter.keyCode), Key(Key.NumPadEnter.keyCode), Key(Key.DirectionCenter.keyCode)).contains(key)) {
            // Non-confirm keys return false so other handlers still receive them.
            return false
        }
        if (event.type == KeyEventType.KeyUp) {
            val consumed = longPressFired.value && onLongPress != null
            longPressFired.value = false
            return consumed
        }

        // A repeating key-down on a confirm key counts as a long press, fired once per hold.
        if (
            event.type == KeyEventType.KeyDown &&
            event.nativeKeyEvent.repeatCount > 0
        ) {
            if (onLongPress != null && !longPressFired.value) {
                longPressFired.value = true
                onLongPress()
            }
            return true
        }

        // The first key-down, with a repeat count of zero, is not consumed, so the normal click
        // handling still sees it.
        return false
    }
}
