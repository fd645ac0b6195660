/*
 * Shows an item's long-press menu as a dialog: its title, then one focusable entry for each
 * allowed action with its description below it, and a cancel entry last. A delete action goes to
 * its own onDelete callback instead of onAction. Every other action is passed to onAction
 * unchanged.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.Row
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.MediaAction

/** The long-press menu of an item: the server actions it allows, each with what it does. */
@Composable
internal fun ItemActionSheet(
    item: MediaEntry,
    actions: List<MediaAction>,
    onAction: (MediaAction) -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
) {
    SurfaceDialog(onDismiss = onDismiss, panelTag = "actions:panel") {
        SunnyText(item.title, color = SunnyColors.text, fontSize = 22.sp, maxLines = 1)
        // With no actions, only this notice and the cancel entry are shown, and no entry asks for
        // initial focus.
        if (actions.isEmpty()) SunnyText("此条目没有可用的操作", color = SunnyColors.secondary, fontSize = 14.sp)
        actions.forEachIndexed { index, action ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                // Only the first action asks for initial focus. Each action's test id is built
                // from its name, so DELETE gives dialog:action:DELETE.
                Action(
                    action.label,
                    id = "dialog:action:${action.name}",
                    danger = action == MediaAction.DELETE,
                    dialog = true,
                    initialFocus = index == 0,
                    onClick = { if (action == MediaAction.DELETE) onDelete() else onAction(action) },
                )
                SunnyText(action.description, color = SunnyColors.secondary, fontSize = 13.sp)
            }
        }
        Row { Action("取消", id = "dialog:action:cancel", dialog = true, onClick = onDismiss) }
    }
}
