/*
 * Renders one entry of a lazy folder list as a full-width focusable tile, taking the entry by
 * index from the list given at construction. A click on a folder opens it through the model. Any
 * other entry is played with false as the second argument. The icon and the trailing label also
 * switch on the same isFolder test.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

// One row of the folder list: folders are opened, everything else is played.
internal class FolderItemContent(
    private val items: List<MediaEntry>,
    private val model: AppModel,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so the caller must pass indices of this same list.
        val entry = items[index]
        // Keyed on entry, model and onPlay, so the click lambda is rebuilt only when one of these
        // changes and stays the same object across other recompositions.
        val openOrPlay = remember(entry, model, onPlay) {
            {
                if (entry.isFolder) model.open(entry) else onPlay(entry, false)
            }
        }
        FocusTile(
            "file:${entry.key}",
            Modifier.fillMaxWidth(),
            onClick = openOrPlay,
            content = { focused ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    LineIcon(if (entry.isFolder) "library" else "play", SunnyColors.accent, Modifier.size(22.dp))
                    // weight(1f) gives the title the space left between the icon and the label.
                    // Long titles are cut to one line and end with an ellipsis.
                    SunnyText(entry.title, Modifier.weight(1f).padding(horizontal = 18.dp), color = SunnyColors.text, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                    SunnyText(if (entry.isFolder) "文件夹  ›" else "播放", color = SunnyColors.secondary, fontSize = 12.sp)
                }
            },
        )
    }
}
