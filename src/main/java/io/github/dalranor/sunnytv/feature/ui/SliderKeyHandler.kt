/*
 * Handles key input for a slider. With confirmToAdjust, a confirm key calls start, and left or
 * right change the value only while adjusting is true. Without it, left and right step the value
 * at once. Each step is committed immediately, and any other key returns false, so the event is
 * reported as unhandled.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SliderKeyHandler(
    private val enabled: Boolean,
    private val confirmToAdjust: Boolean,
    private val adjusting: Boolean,
    private val step: Float,
    private val startState: State<() -> Unit>,
    private val changeState: State<(Float) -> Unit>,
    private val currentState: State<Float>,
    private val minimum: Float,
    private val maximum: Float,
    private val commitState: State<() -> Unit>,
) : (KeyEvent) -> Boolean {

    override fun invoke(event: KeyEvent): Boolean = handleKey(event)

    fun handleKey(event: KeyEvent): Boolean {
        return when {
            // Confirm keys are consumed on both key down and key up, but only key down calls
            // start.
            enabled && confirmToAdjust && event.key in confirmKeys -> {
                if (event.type == KeyEventType.KeyDown) {
                    startState.value()
                }
                true
            }
            enabled &&
                event.type == KeyEventType.KeyDown &&
                (!confirmToAdjust || adjusting) &&
                event.key in adjustKeys -> {
                // The current value is snapped before the step is added, and the sum is snapped
                // again. For example, if the inner snap returns 0.5 and the step is 0.1, Right
                // passes 0.6 and Left passes 0.4 to the outer call.
                changeState.value(
                    sliderSnap(
                        min = minimum,
                        step = step,
                        max = maximum,
                        value = sliderSnap(minimum, step, maximum, currentState.value) +
                            if (event.key == Key.DirectionRight) step else -step,
                    ),
                )
                commitState.value()
                true
            }
            else -> false
        }
    }

    private companion object {
        val confirmKeys = listOf(Key.Enter, Key.NumPadEnter, Key.DirectionCenter)
        val adjustKeys = listOf(Key.DirectionLeft, Key.DirectionRight)
    }
}
