/*
 * Shows the main button position as a choice row; clicking stores the key "main-buttons" in the
 * shared chooser state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.model.MainButtonPosition
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.MainButtonChoiceItem(
  model: AppModel,
  handset: Boolean,
  chooser: MutableState<String?>,
) {
  // The label comes from the stored position combined with the handset flag, not from the stored
  // value alone.
  val value = if (MainButtonPosition.atBottom(model.settings.mainButtonPosition, handset)) {
    "底部"
  } else {
    "顶部"
  }
  SettingChoiceRow("主按钮位置", value) { chooser.value = "main-buttons" }
}
