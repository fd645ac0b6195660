/*
 * Shows a confirmation dialog before asking a named source to delete a media entry. The caller
 * owns the in-flight state: once `deleting` is true, the title and confirm label switch to a
 * progress label and both buttons stop taking focus and ignore clicks, so the caller must set it
 * after `onConfirm`.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaEntry

@Composable
internal fun ItemDeleteConfirm(sourceName: String, item: MediaEntry, deleting: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    SurfaceDialog(onDismiss = onDismiss, panelTag = "delete:panel") {
        SunnyText(if (deleting) "正在删除…" else "删除媒体？", color = SunnyColors.text, fontSize = 22.sp)
        // The extra sentence about episodes is added only when `item.type` is exactly "Series" or
        // "Season"; any other type, such as "Episode", gets an empty string.
        SunnyText("将请求「$sourceName」删除「${item.title}」及服务器上的关联媒体文件。${if (item.type in setOf("Series", "Season")) "剧集或季中的单集也可能一并删除。" else ""}这会影响其他用户，且无法撤销。",
            color = SunnyColors.secondary, fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Blocking focus and guarding `onClick` both stop a second dismiss or confirm while a
            // delete is running; Cancel is the highlighted default.
            Action("取消", id = "dialog:delete-cancel", highlighted = true, modifier = Modifier.focusProperties { canFocus = !deleting }, dialog = true, rememberFocus = false, onClick = { if (!deleting) onDismiss() })
            Action(if (deleting) "正在删除…" else "确认删除", id = "dialog:delete-confirm", modifier = Modifier.focusProperties { canFocus = !deleting }, dialog = true, rememberFocus = false, onClick = { if (!deleting) onConfirm() })
        }
    }
}
