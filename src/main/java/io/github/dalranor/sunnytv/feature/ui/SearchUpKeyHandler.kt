/*
 * While searching, moves an Up key press from a top-row channel tile to the query field.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SearchUpKeyHandler(
    private val index: Int,
    private val columns: Int,
    private val queryFocus: FocusRequester,
    private val searching: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // True consumes the event only if all checks pass and focus moves; && skips requestFocus
        // when an earlier check fails, and key-up events fall through.
        return searching.value &&
            index < columns &&
            event.type == KeyEventType.KeyDown &&
            event.key == Key.DirectionUp &&
            queryFocus.requestFocus(FocusDirection.Up)
    }
}
