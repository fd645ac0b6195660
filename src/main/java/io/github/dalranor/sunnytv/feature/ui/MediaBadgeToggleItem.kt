/*
 * Toggle row for media badges; each click saves a settings copy with mediaBadgesEnabled negated.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.MediaBadgeToggleItem(model: AppModel) {
  ToggleRow(
    title = "媒体标签",
    summary = "在首页、媒体库和详情显示分辨率、编码等格式标识",
    checked = model.settings.mediaBadgesEnabled,
  ) {
    // Reads model.settings when clicked, so the flip is relative to the settings current at that
    // moment.
    model.saveSettings(
      model.settings.copy(mediaBadgesEnabled = !model.settings.mediaBadgesEnabled),
    )
  }
}
