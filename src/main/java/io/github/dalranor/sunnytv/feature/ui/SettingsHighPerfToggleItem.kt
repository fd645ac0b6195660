/*
 * Renders the settings toggle for high-overhead themes; each click saves a modified copy of the
 * current settings through the model.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.AppModel

internal class SettingsHighPerfToggleItem(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The new value is read from model.settings at click time and inverted, so true becomes
        // false and vice versa, while copy keeps every other field.
        ToggleRow(
            title = "允许高开销主题",
            summary = "开启后显示设备支持的高开销材质；列表仅展示当前可用选项。",
            checked = model.settings.highPerformanceThemes,
            onClick = {
                model.saveSettings(
                    model.settings.copy(highPerformanceThemes = !model.settings.highPerformanceThemes),
                )
            },
        )
    }
}
