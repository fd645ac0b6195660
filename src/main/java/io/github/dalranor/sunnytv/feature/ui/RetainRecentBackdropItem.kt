/*
 * Toggle row bound to the retainRecentBackdrop setting, and each click saves a copy of the
 * settings with only that flag flipped.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

internal class RetainRecentBackdropItem(
    private val model: AppModel,
) {
    @Composable
    fun LazyItemScope.item() {
        ToggleRow(
            title = "保留最近背景图",
            summary = "设置、搜索、云端等页面沿用最后显示的影视背景",
            checked = model.settings.retainRecentBackdrop,
            onClick = {
                model.saveSettings(
                    model.settings.copy(retainRecentBackdrop = !model.settings.retainRecentBackdrop),
                )
            },
        )
    }
}
