/*
 * Disposal callback for a slider's drag effect: if the slider is still marked as dragging when the
 * effect is disposed, it commits and then ends the interaction.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class SliderDragDisposable(
    private val draggingState: MutableState<Boolean>,
    private val commitState: State<() -> Unit>,
    private val endState: State<() -> Unit>,
) : DisposableEffectResult {

    override fun dispose() {
        if (draggingState.value) {
            commitState.value()
            endState.value()
        }
    }
}
