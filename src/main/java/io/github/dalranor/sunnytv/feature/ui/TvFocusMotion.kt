/*
 * Records, as observable Compose state, whether the last directional key press was horizontal, so
 * that focus handling can read the direction of the move.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class TvFocusMotion {
    var horizontal by mutableStateOf(false)

    fun record(event: KeyEvent) {
        // Only key-down events change the flag. Keys that are not listed below leave it as it was.
        if (event.type != KeyEventType.KeyDown) return
        when (event.key) {
            Key.DirectionLeft, Key.DirectionRight -> horizontal = true
            Key.DirectionUp, Key.DirectionDown, Key.Tab -> horizontal = false
        }
    }
}
