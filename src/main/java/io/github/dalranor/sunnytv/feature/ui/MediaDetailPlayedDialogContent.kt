/*
 * Body of the confirmation dialog for toggling an item's watched state. The question asks to clear
 * or set the mark depending on item.played, and a single highlighted confirm action follows it.
 * Confirming empties the panel value and then calls model.played with the item.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

internal class MediaDetailPlayedDialogContent(
  private val item: MediaEntry,
  private val panel: MutableState<String>,
  private val model: AppModel,
) : @Composable (ColumnScope) -> Unit {
  @Composable
  override fun invoke(columnScope: ColumnScope) {
    SunnyText(
      if (item.played) "取消这部影片/单集的已看状态？" else "将这部影片/单集标记为已看？",
      Modifier,
      SunnyColors.text,
      21.sp,
    )
    // Remembered so the same click handler is reused across recompositions until panel, model or
    // item changes.
    val onPlayedConfirm =
      remember(panel, model, item) {
        {
          panel.value = ""
          model.played(item)
        }
      }
    Action("确认", "dialog:played-confirm", highlighted = true, onClick = onPlayedConfirm)
  }
}
