/*
 * Shows the on/off row for Monet dynamic colour, reading and saving the monetEnabled flag through
 * the shared AppModel.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

/**
 * Monet 动态取色总开关。
 */
internal class MonetEnabledToggleItem(
    private val model: AppModel
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope
    ) {
      // The checked state is read from the current settings. A click saves a copy of those
      // settings with only monetEnabled inverted, so every other setting keeps its value.
      ToggleRow(
        title = "Monet 动态取色",
        summary = "让背景、文字和控件跟随同一套色阶。",
        checked = model.settings.monetEnabled,
        onClick = {
            model.saveSettings(
                model.settings.copy(monetEnabled = !model.settings.monetEnabled)
            )
        },
      )
    }
}
