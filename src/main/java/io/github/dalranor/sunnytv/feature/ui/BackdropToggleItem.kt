/*
 * Renders a settings-list toggle row for the backdrop carousel, saving the inverted flag through
 * the model as a copied settings object.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

class BackdropToggleItem(private val model: AppModel) {
    @Composable
    fun LazyItemScope.Item() {
        ToggleRow(
            title = "轮播开关",
            summary = "展示首页推荐与继续观看；关闭后在媒体库上方显示一行继续播放",
            checked = model.settings.backdropEnabled,
            onClick = { model.saveSettings(model.settings.copy(backdropEnabled = !model.settings.backdropEnabled)) },
        )
    }
}
