/*
 * Renders a toggle row that flips the shadows setting and saves it.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun ShadowsToggleItem(model: AppModel) {
    // Reads model.settings at click time, so it flips the current value; the lambda is rebuilt
    // only when model changes.
    val onToggle = remember(model) { { model.saveSettings(model.settings.copy(shadowsEnabled = !model.settings.shadowsEnabled)) } }
    ToggleRow(
        "阴影效果",
        "非玻璃材质使用主题深色阴影；纸片拼贴边缘清晰，其余柔和羽化",
        checked = model.settings.shadowsEnabled,
        onClick = onToggle,
    )
}
