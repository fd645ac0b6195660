/*
 * Used as a key-event lambda for the source list. A Down key-down while searching is passed to
 * requestSearchFocus with firstKey. Otherwise the handler launches a coroutine that scrolls the
 * group row (handset) or group list (other devices), waits a frame and then focuses that group.
 * Every other event returns false.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 源列表的按键处理：↓ 在搜索中时交给搜索框，否则滚动到当前分组并让它获得焦点。 */
internal class SourceKeyHandler(
    private val firstKey: FocusRequester,
    private val scope: CoroutineScope,
    private val searching: MutableState<Boolean>,
    private val handset: Boolean,
    private val groupRowState: LazyListState,
    private val groups: List<String>,
    private val groupState: LazyListState,
    private val groupFocus: Map<String, FocusRequester>,
    private val group: MutableState<String>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
            if (searching.value) return requestSearchFocus(firstKey, FocusDirection.Down)
            scope.launch {
                // 分组在协程执行时读取；非手持设备只聚焦“全部”分组
                val cur = if (handset) group.value else ""
                // The empty "all" key is prepended, so it sits at index 0, and a group missing
                // from the list gives -1, which is clamped to 0.
                if (handset) groupRowState.scrollToItem((listOf("") + groups).indexOf(cur).coerceAtLeast(0))
                else groupState.scrollToItem(0)
                // 等一帧，让滚动后的分组项完成布局再请求焦点
                withFrameNanos { }
                // If no requester is registered for cur, focus is left unchanged.
                groupFocus[cur]?.requestFocus()
            }
            // The Down event is consumed at once, even though the focus change happens later in
            // the coroutine.
            return true
        }
        return false
    }
}
