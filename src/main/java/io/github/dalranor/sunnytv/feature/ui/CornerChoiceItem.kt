/*
 * Shows the stored corner setting's display name in a choice row; clicking writes the key "corner"
 * into the shared chooser state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import io.github.dalranor.sunnytv.core.model.AppearancePolicy
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.CornerChoiceItem(
  model: AppModel,
  chooser: MutableState<String?>,
) {
  // first throws NoSuchElementException when no pair's id equals AppearancePolicy.corner applied
  // to the stored setting.
  val selected = AppearancePolicy.corners.first { (id, _) ->
    id == AppearancePolicy.corner(model.settings.appearanceCorner)
  }.second
  SettingChoiceRow("圆角", selected) { chooser.value = "corner" }
}
