/*
 * Written as a function object so it can be passed wherever a (KeyEvent) -> Boolean handler is
 * expected. Only key-down events with folder set are handled; key-up events and every other key
 * return false, leaving them unconsumed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import io.github.dalranor.sunnytv.core.model.MediaEntry

/**
 * 文件夹模式下的 D-pad 上/下路由：向上交给 onUp；向下聚焦媒体区，无媒体时交给 onDown。
 * 处理了按键时返回 true。
 */
private class FolderKeyNavigation(
    private val folder: Boolean,
    private val onUp: (() -> Unit)?,
    private val entries: List<MediaEntry>?,
    private val mediaFocus: FocusRequester,
    private val onDown: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (!folder || event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                if (onUp != null) {
                    onUp.invoke()
                    true
                } else {
                    false
                }
            }
            Key.DirectionDown -> {
                // A null entries list is treated like an empty one, so down then falls back to
                // onDown.
                if (!entries.isNullOrEmpty()) {
                    mediaFocus.requestFocus()
                    true
                } else if (onDown != null) {
                    onDown.invoke()
                    true
                } else {
                    // With neither media nor onDown, down stays unconsumed.
                    false
                }
            }
            else -> false
        }
    }
}
