/*
 * Sets a slider's value from a single tap. The tap's x is mapped to a fraction of the track inside
 * 12 dp of padding on each side, passed through sliderTouchValue, and the change is committed at
 * once. Unlike drags, taps call neither start nor end and never change a dragging flag.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast

internal class SliderTapHandler(
    private val enabled: Boolean,
    private val changeState: State<(Float) -> Unit>,
    private val minimum: Float,
    private val maximum: Float,
    private val discreteTouch: Boolean,
    private val step: Float,
    private val commitState: State<() -> Unit>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        if (enabled) {
            detectTapGestures(
                onTap = { tap ->
                    val horizontalPaddingPx = 12.dp.toPx()
                    val width = (size.width - 2 * horizontalPaddingPx).coerceAtLeast(1f)
                    changeState.value(
                        sliderTouchValue(
                            min = minimum,
                            max = maximum,
                            snap = discreteTouch,
                            step = step,
                            fraction = (tap.x - horizontalPaddingPx) / width,
                        ),
                    )
                    commitState.value()
                },
            )
        }
    }
}
