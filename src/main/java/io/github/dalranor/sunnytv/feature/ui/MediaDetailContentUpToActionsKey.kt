/*
 * Turns an Up key press in the lower detail content into a move back to the top action row. It
 * calls moveContent with the entry action focus target and consumes the event. Every other event,
 * including the release of Up, returns false so it keeps propagating.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/** Stepping up from the lower content returns to the top action row. */
internal class MediaDetailContentUpToActionsKey(
  private val entryActionFocus: FocusRequester,
  private val scope: CoroutineScope,
  private val contentMoving: MutableState<Boolean>,
  private val list: LazyListState,
  private val motion: MotionTokens,
) : (KeyEvent) -> Boolean {
  /**
   * Only KeyDown is acted on, so one press runs the move once rather than on both press and
   * release.
   */
  override fun invoke(event: KeyEvent): Boolean =
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp) {
      moveContent(scope, contentMoving, list, motion, 1, entryActionFocus)
      true
    } else {
      false
    }
}
