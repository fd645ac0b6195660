/*
 * Maps D-pad key-down events to hue and saturation changes on two shared float states, and reports
 * the chosen colour on confirm. An instance serves as a key-event callback and returns true when
 * it consumes an event.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.key.Key.Companion.DirectionCenter
import androidx.compose.ui.input.key.Key.Companion.DirectionDown
import androidx.compose.ui.input.key.Key.Companion.DirectionLeft
import androidx.compose.ui.input.key.Key.Companion.DirectionRight
import androidx.compose.ui.input.key.Key.Companion.DirectionUp
import androidx.compose.ui.input.key.Key.Companion.Enter
import androidx.compose.ui.input.key.Key.Companion.NumPadEnter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType.Companion.KeyDown
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class PaletteKeyHandler(private val onSave: (Int) -> Unit, private val hue: MutableFloatState, private val saturation: MutableFloatState) : ((KeyEvent) -> Boolean) {
    override fun invoke(event: KeyEvent): Boolean = if (event.type != KeyDown) false else when (event.key) {
        // Hue moves in 3-degree steps and wraps within 0..360: 1 minus 3 gives 358, and 358 plus 3
        // gives 1.
        DirectionLeft -> { hue.floatValue = (hue.floatValue - 3f + 360f) % 360f; true }
        DirectionRight -> { hue.floatValue = (hue.floatValue + 3f) % 360f; true }
        // Up lowers saturation by 0.04 and Down raises it by 0.04, clamped to 0..1.
        DirectionUp -> { saturation.floatValue = (saturation.floatValue - .04f).coerceAtLeast(0f); true }
        DirectionDown -> { saturation.floatValue = (saturation.floatValue + .04f).coerceAtMost(1f); true }
        // Confirm passes selectedColor, computed from the current hue and saturation, to onSave.
        DirectionCenter, Enter, NumPadEnter -> { onSave(selectedColor(hue, saturation)); true }
        else -> false
    }
}
