/*
 * Shows the row that decides whether the background mask takes its colour from the dynamic palette
 * or uses black and white. The flag is read from and saved to AppModel.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import io.github.dalranor.sunnytv.feature.AppModel

internal class MonetMaskToggleItem(
    private val model: AppModel
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope
    ) {
      // A click inverts only backgroundMaskFollowsMonet on a copy of the current settings and
      // saves that copy, so every other field stays as it was.
      ToggleRow(
        title = "蒙版颜色跟随动态取色",
        summary = "开启后使用当前动态色板。关闭时使用黑白蒙版。",
        checked = model.settings.backgroundMaskFollowsMonet,
        onClick = {
            model.saveSettings(
                model.settings.copy(
                    backgroundMaskFollowsMonet = !model.settings.backgroundMaskFollowsMonet
                )
            )
        },
      )
    }
}
