/*
 * Handles key presses for the library tools row. Down goes to moveFolder and Up goes to
 * leaveToolsForBanner. Returning true consumes the event, and returning false leaves it to other
 * handlers. The code here reads only folderMode, folderEntries and hero; the remaining state and
 * focus requesters are just forwarded to those two functions.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.github.dalranor.sunnytv.core.model.MediaEntry
import kotlinx.coroutines.CoroutineScope

internal class LibraryKeyHandler(
    private val folderEntries: List<MediaEntry>,
    private val hero: MediaEntry?,
    private val folderMode: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val folderMoving: MutableState<Boolean>,
    private val toolsTopInsetPx: Int,
    private val motion: MotionTokens,
    private val gridState: LazyGridState,
    private val sortEntry: FocusRequester,
    private val folderRequesters: List<FocusRequester>,
    private val moreFoldersEntry: FocusRequester,
    private val toolsEntering: MutableState<Boolean>,
    private val toolsLeaving: MutableState<Boolean>,
    private val toolsSettling: MutableState<Boolean>,
    private val heroEntry: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is acted on, so the matching key-up is never consumed here.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionDown -> {
                // Down is consumed only in folder mode with at least one folder entry; otherwise
                // false lets other handlers take it.
                if (!folderMode.value || folderEntries.isEmpty()) {
                    false
                } else {
                    moveFolder(scope, folderMoving, toolsTopInsetPx, motion, gridState, sortEntry, folderRequesters, moreFoldersEntry, 0)
                    true
                }
            }
            // Up is consumed only when a hero entry exists to move to.
            Key.DirectionUp -> if (hero != null) {
                leaveToolsForBanner(scope, toolsEntering, toolsLeaving, toolsSettling, motion, gridState, heroEntry)
                true
            } else {
                false
            }
            else -> false
        }
    }
}
