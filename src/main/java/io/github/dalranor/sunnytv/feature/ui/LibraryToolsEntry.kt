/*
 * Key handler that, on a Down arrow press, passes the scope, tool state flags, top inset, motion
 * settings, grid state and sort focus requester to libraryEnterTools and consumes the event.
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

import kotlinx.coroutines.CoroutineScope

internal class LibraryToolsEntry(
    private val scope: CoroutineScope,
    private val toolsEntering: MutableState<Boolean>,
    private val toolsSettling: MutableState<Boolean>,
    private val toolsTopInsetPx: Int,
    private val motion: MotionTokens,
    private val gridState: LazyGridState,
    private val sortEntry: FocusRequester,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only the key-down of DirectionDown is handled. Its key-up and every other key return
        // false, so they stay available to other handlers.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown) return false
        libraryEnterTools(
            scope = scope,
            toolsEntering = toolsEntering,
            toolsSettling = toolsSettling,
            topInsetPx = toolsTopInsetPx,
            motion = motion,
            gridState = gridState,
            sortEntry = sortEntry,
        )
        // Returning true consumes the press once libraryEnterTools has been called.
        return true
    }
}
