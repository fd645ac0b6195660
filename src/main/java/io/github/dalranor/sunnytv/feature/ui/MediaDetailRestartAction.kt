/*
 * Renders a restart entry with id "detail-start" and a restart icon. When chosen, it calls onPlay
 * with the captured entry and true.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry

@Suppress("FunctionName", "VariableName")
internal class MediaDetailRestartAction(
    private val moveIntoContent: (Modifier) -> Modifier,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
    private val item: MediaEntry,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The positional false fills Action's third parameter. The true passed to onPlay is the
        // same flag the plain variant sends, so both restart buttons trigger the same playback
        // call.
        Action("从头播放", "detail-start", false, modifier = moveIntoContent(Modifier), icon = "restart") {
            onPlay(item, true)
        }
    }
}
