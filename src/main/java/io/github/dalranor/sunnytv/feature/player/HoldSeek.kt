package io.github.dalranor.sunnytv.feature.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Starts moving the preview position while a direction key is held: one [unit] every 120 ms in
 * [direction] (-1 back, 1 forward), kept within 0..[durationMs]. A hold already running in the
 * same direction goes on; one in the other direction is replaced.
 */
internal fun startHoldSeek(
    scope: CoroutineScope,
    holdJobState: MutableState<Job?>,
    holdDirectionState: MutableIntState,
    unit: Long,
    position: Long,
    durationMs: Long,
    previewState: MutableLongState,
    direction: Int,
) {
    if (holdJobState.value?.isActive == true && holdDirectionState.intValue == direction) return
    holdJobState.value?.cancel()
    if (holdDirectionState.intValue == 0) previewState.longValue = position
    holdDirectionState.intValue = direction
    val end = if (durationMs > 0) durationMs else Long.MAX_VALUE
    holdJobState.value = scope.launch {
        while (isActive) {
            previewState.longValue = (previewState.longValue + direction * unit).coerceIn(0L, end)
            delay(120)
        }
    }
}

/**
 * Ends a hold: the job stops, and with [commit] the player seeks to the preview once, if a hold
 * was running.
 */
internal fun stopHoldSeek(
    onSeekTo: (Long) -> Unit,
    holdJobState: MutableState<Job?>,
    previewState: MutableLongState,
    holdDirectionState: MutableIntState,
    commit: Boolean,
) {
    holdJobState.value?.cancel()
    holdJobState.value = null
    val held = holdDirectionState.intValue != 0
    holdDirectionState.intValue = 0
    if (commit && held) onSeekTo(previewState.longValue)
}
