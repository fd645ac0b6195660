/*
 * Steers light-strip calibration with a remote's D-pad. Arrow keys move the shared position state
 * within the current step's range and clear the error text. Center or Enter hands every shared
 * state to confirm. Only handled key-down events are reported as consumed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import io.github.dalranor.sunnytv.feature.ambilight.LightLayout

private class CalibrationKeyHandler(
    private val position: MutableIntState,
    private val step: MutableIntState,
    private val count: MutableIntState,
    private val error: MutableState<String>,
    private val onSave: (LightLayout) -> Unit,
    private val corners: MutableState<List<Int>>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up and repeat-free filtering: ignoring anything but KeyDown means one press moves
        // the position once, and the event is left to other handlers.
        if (event.type != KeyEventType.KeyDown) return false
        // Left/right move by one point, up/down by ten.
        val delta = when (event.key) {
            Key.DirectionLeft -> -1
            Key.DirectionRight -> 1
            Key.DirectionUp -> 10
            Key.DirectionDown -> -10
            else -> 0
        }
        when {
            delta != 0 -> {
                // The first step spans the whole 600-point strip, later steps only the counted lights.
                position.intValue = (position.intValue + delta)
                    .coerceIn(0, if (step.intValue == 0) 599 else count.intValue - 1)
                error.value = ""
            }
            // Any of the three confirm keys advances calibration.
            event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter ->
                confirm(onSave, step, position, error, count, corners)
            else -> return false
        }
        return true
    }
}
