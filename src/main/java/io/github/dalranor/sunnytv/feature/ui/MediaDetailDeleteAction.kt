/*
 * Renders the delete entry for one media entry. It is styled with danger = true and a trash icon,
 * and it hands the entry captured at construction to the model when chosen.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

@Suppress("FunctionName", "VariableName")
internal class MediaDetailDeleteAction(
    private val moveIntoContent: (Modifier) -> Modifier,
    private val model: AppModel,
    private val item: MediaEntry,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The handler only calls model.requestDelete(item). Nothing in this class alters lists or
        // state itself.
        Action("删除", "detail-delete", danger = true, icon = "trash", modifier = moveIntoContent(Modifier)) {
            model.requestDelete(item)
        }
    }
}
