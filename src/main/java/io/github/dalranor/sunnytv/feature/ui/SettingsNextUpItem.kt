/*
 * Shows a toggle for displaying the server's next-up episode suggestions. When activated, it saves
 * a settings copy with only that flag inverted.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.AppModel

internal class SettingsNextUpItem(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        ToggleRow("接着看下一集", "显示 Emby NextUp 推荐", model.settings.showNextUp) {
            model.saveSettings(model.settings.copy(showNextUp = !model.settings.showNextUp))
        }
    }
}
