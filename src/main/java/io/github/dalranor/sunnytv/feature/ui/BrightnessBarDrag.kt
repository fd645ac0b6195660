/*
 * Turns one pointer's drag into horizontal positions, each clamped to 0..1, until that pointer
 * vanishes or every pointer lifts.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitBrightnessDrag(onChange: State<(Float) -> Unit>) {
    val down = awaitFirstDown()
    down.consume()
    // Example: x = 150 on a 300-wide bar gives 0.5, and x = -20 clamps to 0.
    onChange.value((down.position.x / size.width).coerceIn(0f, 1f))
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        onChange.value((change.position.x / size.width).coerceIn(0f, 1f))
        change.consume()
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent()
    }
}
