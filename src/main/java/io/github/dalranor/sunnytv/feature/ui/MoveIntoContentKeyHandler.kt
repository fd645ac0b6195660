/*
 * Handles key presses for the content area and looks only at key-down events. Up is always
 * consumed, and Down is consumed only when there is a lower target. Other keys and every key-up
 * event return false, so they stay unconsumed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.foundation.lazy.LazyListState

import kotlinx.coroutines.CoroutineScope

/**
 * 内容区按键：向上进入导航栏（没有导航栏时回到页面顶部）；有下方目标时向下移动到下方内容区；其余按键返回 false。
 */
internal class MoveIntoContentKeyHandler (
    private val bridge: NavigationBridge?,
    private val lowerTarget: String,
    private val lowerContentFocus: FocusRequester,
    private val scope: CoroutineScope,
    private val contentMoving: MutableState<Boolean>,
    private val list: LazyListState,
    private val motion: MotionTokens,
) : Function1<KeyEvent, Boolean> {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionUp -> {
                // A page with no navigation above it (the detail page) is brought back to its top.
                if (bridge?.enterNavigation() != true) moveContent(scope, contentMoving, list, motion, 0, null)
                true
            }
            Key.DirectionDown -> {
                // An empty lowerTarget means there is nothing below, so Down is returned unhandled
                // instead of moving.
                if (lowerTarget.isNotEmpty()) {
                    moveContent(scope, contentMoving, list, motion, 3, lowerContentFocus)
                    true
                } else false
            }
            else -> false
        }
    }
}
