package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

private class IconThemeItem(
    private val model: AppModel,
    private val comfortableIcons: Boolean,
) {
    @Composable
    fun LazyItemScope.item() {
        IconThemePickerGrid(
            selectedTheme = model.settings.iconTheme,
            comfortableIcons = comfortableIcons,
            onSelect = { theme -> model.saveSettings(model.settings.copy(iconTheme = theme)) },
        )
    }
}
