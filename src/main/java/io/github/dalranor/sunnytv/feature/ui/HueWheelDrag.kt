/*
 * Maps one pointer drag on a round wheel to polar values around its centre, with angle as hue and
 * distance as saturation, sent on press and on each later event until that pointer goes or all
 * pointers lift.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.unit.dp
import kotlin.math.atan2

internal suspend fun AwaitPointerEventScope.awaitHueWheelDrag(
    onChange: State<(Float, Float) -> Unit>,
) {
    fun notify(position: Offset) {
        val center = Offset(size.width / 2f, size.height / 2f)
        val delta = position - center
        // The radius stops 8 dp short of the half-size and stays at least 1 px, so the division
        // below never hits zero.
        val radius = (minOf(size.width, size.height) / 2f - 8.dp.toPx()).coerceAtLeast(1f)
        // Hue spans -180..180 degrees, and y grows downward.
        val hue = (atan2(delta.y.toDouble(), delta.x.toDouble()) * 180.0 / Math.PI).toFloat()
        val saturation = (delta.getDistance() / radius).coerceIn(0f, 1f)
        onChange.value(hue, saturation)
    }
    val down = awaitFirstDown()
    down.consume()
    notify(down.position)
    var event = awaitPointerEvent()
    while (true) {
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        notify(change.position)
        change.consume()
        if (event.changes.none { it.pressed }) break
        event = awaitPointerEvent()
    }
}
