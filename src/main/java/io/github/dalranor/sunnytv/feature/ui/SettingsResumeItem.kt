/*
 * Shows a toggle for displaying the server's resume-watching records. When activated, it saves a
 * settings copy with only that flag inverted.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.AppModel

internal class SettingsResumeItem(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        ToggleRow("继续观看", "显示服务端的续播记录", model.settings.showResume) {
            model.saveSettings(model.settings.copy(showResume = !model.settings.showResume))
        }
    }
}
