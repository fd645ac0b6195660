/*
 * Key handler for the subnav: a key-down of Up hands control to the navigation bridge and consumes
 * the event, while key-ups, other keys or a null bridge return false so the event propagates.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class SubnavKeyHandler(
    private val bridge: NavigationBridge?
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.key == Key.DirectionUp && event.type == KeyEventType.KeyDown && bridge != null) {
            bridge.enterNavigation()
            return true
        }
        return false
    }
}
