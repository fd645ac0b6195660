/*
 * Draws one row of a folder list as a focusable tile: the class holds the list and the browse
 * callback, and invoke picks the entry at index and browses into it on click.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry

@Suppress("ParameterWrapping")
internal class CloudFolderItem(
    private val items: List<MediaEntry>,
    private val browse: (MediaEntry) -> Unit,
) {

    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items; an out-of-range index throws.
        val entry = items[index]
        // The click lambda is remembered per browse and entry pair, so recompositions reuse it.
        FocusTile(
            id = "cd2:folder:${entry.id}",
            modifier = Modifier.fillMaxWidth(),
            onClick = remember(browse, entry) {
                { browse(entry) }
            },
            content = { FolderRow(entry)(this, it) },
        )
    }
}
