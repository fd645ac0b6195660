/*
 * Shows the lazy-list item used when detail loading fails: an empty-state panel with the error
 * text, whose retry action asks the model to load this same entry's detail again.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

internal class MediaDetailEmptyItem(
    private val error: String,
    private val model: AppModel,
    private val entry: MediaEntry,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The panel is aligned to the top start and inset only horizontally, by the shared page
        // side padding.
        Box(Modifier.padding(horizontal = pageSidePadding), contentAlignment = Alignment.TopStart) {
            EmptyState(
                title = "详情暂不可用",
                description = error,
                actionText = "重试",
                onAction = { model.loadDetail(entry) },
            )
        }
    }
}
