/*
 * Maps D-pad left and right presses onto player seeking and reports whether the event was
 * consumed. A first key-down seeks by one unit through onSeekBy. Auto-repeated key-downs call
 * startHoldSeek with a direction of -1 or 1, sharing the hold job, preview position and direction
 * states with stopHoldSeek. Any key-up calls stopHoldSeek with commit set.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 方向键快退/快进：短按步进，长按（按键重复）进入连续拖动。 */
internal fun PlayerProgressKeyHandler(
    event: KeyEvent,
    scrubbing: Boolean,
    position: Long,
    onSeekBy: (Long) -> Unit,
    unit: Long,
    onSeekTo: (Long) -> Unit,
    holdJobState: MutableState<Job?>,
    previewState: MutableLongState,
    holdDirectionState: MutableIntState,
    scope: CoroutineScope,
    durationMs: Long,
): Boolean {
    val isHKey = event.key == Key.DirectionLeft || event.key == Key.DirectionRight
    when {
        event.type == KeyEventType.KeyUp -> {
            // 任何按键抬起都结束长按并提交预览。
            stopHoldSeek(onSeekTo, holdJobState, previewState, holdDirectionState, commit = true)
            // Only left/right key-ups report as consumed; other keys' releases still stop the hold
            // but return false.
            return isHKey
        }
        event.type == KeyEventType.KeyDown && isHKey -> {
            if (event.nativeKeyEvent.repeatCount > 0) {
                // The preview is seeded from the current position only when not already scrubbing,
                // so later repeats keep the running preview.
                if (!scrubbing) previewState.longValue = position
                startHoldSeek(
                    scope, holdJobState, holdDirectionState, unit, position, durationMs, previewState,
                    if (event.key == Key.DirectionLeft) -1 else 1,
                )
            } else {
                onSeekBy(if (event.key == Key.DirectionLeft) -unit else unit)
            }
            return true
        }
        else -> return false
    }
}
