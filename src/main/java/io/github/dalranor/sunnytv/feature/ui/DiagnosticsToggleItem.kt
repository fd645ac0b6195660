/*
 * Shows a lazy-list toggle row for the playback-diagnostics setting and saves the flipped value
 * through the model.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember
import io.github.dalranor.sunnytv.feature.AppModel

internal class DiagnosticsToggleItem(private val model: AppModel) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope) {
        val diagnostics = model.settings.diagnostics
        val onClick = remember(model) { { model.saveSettings(model.settings.copy(diagnostics = !model.settings.diagnostics)) } }
        ToggleRow(
            "显示播放诊断",
            "首帧耗时以真实渲染事件记录；不是 prepare() 耗时",
            diagnostics,
            onClick = onClick,
        )
    }
}
