/*
 * Renders a toggle row bound to the expandFocusedPoster setting, and each click saves a settings
 * copy with only that flag inverted.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

internal class ExpandFocusedPosterItem(
    private val model: AppModel,
) {
    @Composable
    fun LazyItemScope.item() {
        val checked = model.settings.expandFocusedPoster
        ToggleRow(
            title = "聚焦时切换横竖海报",
            summary = "关闭后保持竖海报，只显示聚焦框",
            checked = checked,
            onClick = {
                model.saveSettings(
                    model.settings.copy(expandFocusedPoster = !model.settings.expandFocusedPoster),
                )
            },
        )
    }
}
