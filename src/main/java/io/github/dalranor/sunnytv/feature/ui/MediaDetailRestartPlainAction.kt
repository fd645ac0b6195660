/*
 * A private variant of the restart entry that supplies no id or third positional argument, only
 * the label, the icon and the wrapped modifier. Choosing it still calls onPlay(item, true).
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry

@Suppress("FunctionName", "VariableName")
private class MediaDetailRestartPlainAction(
    private val moveIntoContent: (Modifier) -> Modifier,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
    private val item: MediaEntry,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Action("从头播放", icon = "restart", modifier = moveIntoContent(Modifier)) { onPlay(item, true) }
    }
}
