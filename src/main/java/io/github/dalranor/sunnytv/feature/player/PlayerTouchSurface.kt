/*
 * Turns touches on a full-size box into player gesture callbacks, with taps and double taps
 * handled by one detector and drags by another. A double tap reports a screen region from
 * PlayerGesturePolicy.region. A drag reports a mode plus its total travel as fractions of the box
 * size. A drag that starts in a system edge strip is ignored until it ends or is cancelled.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.ranges.coerceAtLeast

@Composable
internal fun PlayerTouchSurface(
    onTap: () -> Unit,
    onDoubleTap: (Int) -> Unit,
    onStart: () -> Unit,
    onDrag: (Int, Float, Float) -> Unit,
    onEnd: (Boolean) -> Unit,
) {
    // The pointerInput(Unit) blocks never restart, so they read the callbacks through these states
    // to always call the latest lambdas.
    val currentOnTap by rememberUpdatedState(onTap)
    val currentOnDoubleTap by rememberUpdatedState(onDoubleTap)
    val currentOnStart by rememberUpdatedState(onStart)
    val currentOnDrag by rememberUpdatedState(onDrag)
    val currentOnEnd by rememberUpdatedState(onEnd)
    Box(Modifier.fillMaxSize().pointerInput(Unit) {
        detectTapGestures(onTap = { currentOnTap() }, onDoubleTap = { currentOnDoubleTap(PlayerGesturePolicy.region(it.x, size.width)) })
    }.pointerInput(Unit) {
        // Converted to pixels when the block starts, then passed to isSystemEdge for each drag
        // start.
        val systemEdgeInset = 24.dp.toPx()
        // These variables hold per-drag state across the callbacks, and onDragStart resets them.
        var startX = 0f; var mode = 1; var dx = 0f; var dy = 0f; var horizontal: Boolean? = null
        var blockedBySystemArea = false
        detectDragGestures(onDragStart = {
            startX = it.x
            blockedBySystemArea = PlayerGesturePolicy.isSystemEdge(it.x, size.width, systemEdgeInset)
            mode = PlayerGesturePolicy.mode(isVertical = false, startX = startX, width = size.width)
            dx = 0f; dy = 0f; horizontal = null
            if (!blockedBySystemArea) currentOnStart()
        }, onDragEnd = {
            if(!blockedBySystemArea) currentOnEnd(horizontal == true)
        }, onDragCancel = {
            if(!blockedBySystemArea) currentOnEnd(false)
        }) { change, amount ->
            if (blockedBySystemArea) return@detectDragGestures
            // The sums are cumulative from drag start, so a drag of 30 px right on a 300 px width
            // reports 0.1.
            dx += amount.x; dy += amount.y
            // The drag direction is decided once, by the first movement
            if(horizontal == null) horizontal = abs(dx) >= abs(dy)
            if (horizontal == true) {
                // Horizontal drags always report mode 1.
                change.consume(); mode = 1
                // The y value is negated so an upward drag is positive, and coerceAtLeast(1)
                // avoids dividing by a zero size.
                currentOnDrag(mode, dx / size.width.coerceAtLeast(1), -dy / size.height.coerceAtLeast(1))
            } else if (horizontal == false) {
                // Vertical drags take their mode from where the drag started.
                change.consume(); mode = PlayerGesturePolicy.mode(false, startX, size.width)
                currentOnDrag(mode, dx / size.width.coerceAtLeast(1), -dy / size.height.coerceAtLeast(1))
            }
        }
    })
}
