/*
 * Focuses the slot held in pending, or More when it equals entries.size, one frame later, then
 * clears pending; with nothing pending it returns at once.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import io.github.dalranor.sunnytv.core.model.MediaEntry

// 待恢复焦点：卡片/More 重建后落焦到对应槽位。
internal suspend fun focusPendingSelection(
    entries: List<MediaEntry>,
    moreFocus: FocusRequester,
    requesters: List<FocusRequester>,
    pending: MutableState<Int?>,
    start: MutableIntState,
) {
    val slot = pending.value ?: return
    // 等下一帧，让重建后的节点挂上再落焦；末项之后落到 More。
    androidx.compose.runtime.withFrameNanos { }
    if (slot == entries.size) moreFocus.requestFocus()
    else requesters[(slot - start.intValue).coerceIn(requesters.indices)].requestFocus()
    pending.value = null
}
