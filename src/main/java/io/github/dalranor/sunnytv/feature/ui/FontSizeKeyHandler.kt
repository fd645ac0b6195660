/*
 * On a Down key press, finds the visible "font-size" row in the settings list, scrolls to the row
 * after it and requests focus on fontChoiceFocus.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FontSizeKeyHandler(
    private val settingsList: LazyListState,
    private val coroutine: CoroutineScope,
    private val motion: MotionTokens,
    private val fontChoiceFocus: FocusRequester,
    ) : (KeyEvent) -> Boolean {
        override fun invoke(event: KeyEvent): Boolean {
            var handled = false
            if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                var sizeIndex = -1
                // Only visible items are scanned, so an off-screen font-size row leaves the event
                // unhandled. The sizeIndex check keeps the first match.
                settingsList.layoutInfo.visibleItemsInfo.forEach { item ->
                    val key = item.key
                    if (key == "font-size" && sizeIndex < 0) {
                        sizeIndex = item.index
                    }
                }
                val index = sizeIndex
                if (index != -1) {
                    coroutine.launch {
                        settingsList.revealItem(index + 1, motion)
                        // The two frame waits let the revealed row compose and lay out before
                        // focus is requested. For example, font-size at index 7 reveals index 8,
                        // then fontChoiceFocus is focused.
                        withFrameNanos { }
                        withFrameNanos { }
                        fontChoiceFocus.requestFocus()
                    }
                    handled = true
                }
            }
            return handled
        }
    }
