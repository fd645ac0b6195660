/*
 * Turns horizontal drags into slider value changes. A drag start sets the shared dragging flag and
 * calls start. Each move maps the pointer x to a fraction of the padded track and passes the
 * sliderTouchValue result to the change callback. Drag end or cancel clears the flag, then commits
 * and ends. Callbacks are read from their State holders when they are called, so the newest
 * lambdas run even though this handler captured the holders earlier.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

internal class SliderDragHandler(
    private val enabled: Boolean,
    private val draggingState: MutableState<Boolean>,
    private val startState: State<() -> Unit>,
    private val changeState: State<(Float) -> Unit>,
    private val minimum: Float,
    private val maximum: Float,
    private val discreteTouch: Boolean,
    private val step: Float,
    private val commitState: State<() -> Unit>,
    private val endState: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (enabled) {
            // Set on drag start and reused by every move event of the same gesture.
            var horizontalPaddingPx = 0f
            detectHorizontalDragGestures(
                onDragStart = { offset ->
                    draggingState.value = true
                    startState.value()
                    horizontalPaddingPx = 12.dp.toPx()
                    update(this, offset.x, horizontalPaddingPx)
                },
                onDragEnd = {
                    draggingState.value = false
                    commitState.value()
                    endState.value()
                },
                onDragCancel = {
                    draggingState.value = false
                    commitState.value()
                    endState.value()
                },
                onHorizontalDrag = { change, _ ->
                    change.consume()
                    update(this, change.position.x, horizontalPaddingPx)
                },
            )
        }
    }

    private fun update(scope: PointerInputScope, x: Float, horizontalPaddingPx: Float) {
        // The track width leaves out 12 dp of padding on each side, and the 1 px floor keeps the
        // divisor positive when the area is narrower than the padding. At 1 px per dp, a width of
        // 224 gives a track of 200, and x = 112 gives a fraction of (112 - 12) / 200 = 0.5. A
        // pointer inside the padding gives a fraction below 0 or above 1.
        val width = (scope.size.width - 2 * horizontalPaddingPx).coerceAtLeast(1f)
        changeState.value(
            sliderTouchValue(
                min = minimum,
                max = maximum,
                snap = discreteTouch,
                step = step,
                fraction = (x - horizontalPaddingPx) / width,
            ),
        )
    }
}
