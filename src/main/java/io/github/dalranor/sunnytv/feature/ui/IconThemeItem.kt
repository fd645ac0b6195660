/*
 * Shows the icon theme picker grid with the saved theme selected, and comfortableIcons sets its
 * comfortable mode. Picking a theme saves a settings copy with only iconTheme changed.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

internal class IconThemeItem(
    private val model: AppModel,
    private val comfortableIcons: Boolean,
) {
    @Composable
    fun LazyItemScope.item() {
        IconThemePickerGrid(
            selectedTheme = model.settings.iconTheme,
            comfortable = comfortableIcons,
            onSelect = { theme -> model.saveSettings(model.settings.copy(iconTheme = theme)) },
        )
    }
}
