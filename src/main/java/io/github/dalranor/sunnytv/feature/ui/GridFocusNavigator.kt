/*
 * Coordinates D-pad focus moves across a lazy grid. Items register a FocusRequester under their
 * index. Each move runs as a single coroutine: it scrolls the target into view unless a hook
 * already did, then polls each frame for that index's requester. The busy flag is cleared however
 * the move ends.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Two-phase grid D-pad focus move: first reveals the target item, then
 * suspends on `withFrameNanos` before each `requestFocus` attempt, so focus
 * is never requested in the same frame as the scroll. Retries are bounded
 * at 20 frames.
 */
class GridFocusNavigator(
    private val state: LazyGridState,
    private val scope: CoroutineScope,
) {
    /**
     * Holds only the items that are currently registered, so an index scrolled out of composition
     * has no entry until its item composes again.
     */
    private val targets = mutableMapOf<Int, FocusRequester>()
    /**
     * While true, further move calls are dropped, so repeated key presses do not stack concurrent
     * moves.
     */
    var moving by mutableStateOf(false)
        private set

    /**
     * Returning true means the hook has already revealed the target, so the built-in revealItem is
     * skipped; a null hook counts as false.
     */
    var beforeMove: (suspend (targetIndex: Int) -> Boolean)? = null
    var motion: MotionTokens = MotionTokens()
    var topInset: () -> Float = { 0f }

    fun register(index: Int, requester: FocusRequester) {
        targets[index] = requester
    }

    fun unregister(index: Int, requester: FocusRequester) {
        // Removes the entry only if the stored requester is this one, so a disposing old item
        // cannot drop a newer registration for the same index.
        if (targets[index] == requester) targets.remove(index)
    }

    fun move(index: Int) {
        if (moving || index < 0) return
        moving = true
        scope.launch {
            try {
                val handled = beforeMove?.invoke(index) ?: false
                if (!handled) {
                    state.revealItem(index, motion, topInset())
                }
                repeat(20) {
                    withFrameNanos { }
                    val target = targets[index]
                    if (target != null) {
                        // A throwing requestFocus counts as a failed attempt and is retried on the
                        // next frame.
                        val ok = runCatching { target.requestFocus() }.getOrDefault(false)
                        if (ok) return@launch
                    }
                }
            } finally {
                // Runs on success, after the retries run out, on an exception, or on cancellation.
                moving = false
            }
        }
    }
}
