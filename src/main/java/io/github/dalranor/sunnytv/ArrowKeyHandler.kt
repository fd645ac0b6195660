/*
 * Turns the one arrow key that points from the navigation toward the page into a move into page
 * content, consuming that key-down and letting every other event pass.
 */
package io.github.dalranor.sunnytv

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.github.dalranor.sunnytv.feature.ui.NavigationBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ArrowKeyHandler(
    private val atBottom: Boolean,
    private val scope: CoroutineScope,
    private val bridge: NavigationBridge,
) {
    operator fun invoke(event: KeyEvent): Boolean {
        // With the navigation at the bottom the content lies above, so Up continues; otherwise
        // Down does; key-up events never match.
        val isContinueArrow = event.type == KeyEventType.KeyDown && event.key == (if (atBottom) Key.DirectionUp else Key.DirectionDown)
        if (!isContinueArrow) return false
        scope.launch {
            if (!atBottom) revealTopIfSet(bridge)
            // A frame passes after any reveal before focus enters content.
            withFrameNanos {}
            bridge.enterContent(true)
        }
        return true
    }
}
