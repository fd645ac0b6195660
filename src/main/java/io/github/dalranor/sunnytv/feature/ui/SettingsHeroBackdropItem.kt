/*
 * Shows a toggle for whether the hero banner backdrop scrolls with the page, reading the flag from
 * the model's current settings.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.AppModel

internal class SettingsHeroBackdropItem(
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(p1: LazyItemScope) {
        ToggleRow(
            "Banner 背景随页面滚动",
            "开启后背景随页面滚动；关闭后背景固定，下方羽化随页面向上覆盖，沿用下方羽化的范围与不透明度。",
            model.settings.heroBackdropFollowsScroll
        ) {
            // Saves a copy of the current settings with only this flag inverted, so every other
            // setting keeps its value.
            model.saveSettings(
                model.settings.copy(
                    heroBackdropFollowsScroll = !model.settings.heroBackdropFollowsScroll
                )
            )
        }
    }
}
