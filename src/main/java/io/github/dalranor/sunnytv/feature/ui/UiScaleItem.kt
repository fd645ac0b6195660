/*
 * Row of equal-width tiles, one per entry in Presentation.uiScaleNames; a tile's list index is the
 * stored uiScaleLevel, and clicking a tile saves that index at once.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.Presentation
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.UiScaleItem(model: AppModel) {
  Column(
    verticalArrangement = Arrangement.spacedBy(10.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    SectionTitle("UI 大小", "即时预览")
    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Example: the third name has index 2, gets focus id "ui-scale:2", is selected when
      // uiScaleLevel == 2, and clicking saves uiScaleLevel = 2.
      Presentation.uiScaleNames.forEachIndexed { index, name ->
        FocusTile(
          id = "ui-scale:$index",
          modifier = Modifier.weight(1f),
          selected = model.settings.uiScaleLevel == index,
          onClick = {
            model.saveSettings(model.settings.copy(uiScaleLevel = index))
          },
        ) {
          Text(name)
        }
      }
    }
  }
}
