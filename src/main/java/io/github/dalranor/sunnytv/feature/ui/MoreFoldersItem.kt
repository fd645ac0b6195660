/*
 * Renders the action that follows the folder tiles. The action takes focus through
 * moreFoldersEntry, pressing Up sends focus back to the last folder through moveFolder, and a
 * click asks the model to load the library's folders with the flag set to true. The key handler
 * and the click lambda are held in composer slots and rebuilt only when a value they capture
 * changes. Their two replace groups must therefore run in this order on every pass.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

import kotlinx.coroutines.CoroutineScope

/**
 * Grid item with the "more folders" action of the library screen.
 */
internal class MoreFoldersItem(
    private val moreFoldersEntry: FocusRequester,
    private val folderEntries: List<MediaEntry>,
    private val scope: CoroutineScope,
    private val toolsTopInsetPx: Int,
    private val motion: MotionTokens,
    private val gridState: LazyGridState,
    private val sortEntry: FocusRequester,
    private val folderRequesters: List<FocusRequester>,
    private val model: AppModel,
    private val library: MediaEntry,
    private val folderMoving: MutableState<Boolean>
) : Function3<LazyGridItemScope, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyGridItemScope,
    composer: Composer,
    changed: Int
  ) {
    // When the caller flags no change and the composer is skipping, the previous output stands and
    // nothing below runs, including the remembered slots.
    if ((changed and 0x11) == 16 && composer.skipping) {
      composer.skipToGroupEnd()
      return
    }
    if (isTraceInProgress()) {
      traceEventStart(1825076750, changed, -1, "io.github.dalranor.sunnytv.feature.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowseScreens.kt:796)")
    }
    // Attaching moreFoldersEntry lets the folder tiles and moveFolder move focus onto this action.
    val modifier = Modifier.focusRequester(moreFoldersEntry)
    composer.startReplaceGroup(-1224400529)
    // The key handler is rebuilt when any of these eight inputs changes; folderMoving is captured
    // but not checked here.
    var keyHandlerInvalid = composer.changedInstance(folderEntries)
    keyHandlerInvalid = composer.changedInstance(scope) or keyHandlerInvalid
    keyHandlerInvalid = composer.changed(toolsTopInsetPx) or keyHandlerInvalid
    keyHandlerInvalid = composer.changed(motion) or keyHandlerInvalid
    keyHandlerInvalid = composer.changed(gridState) or keyHandlerInvalid
    keyHandlerInvalid = composer.changed(sortEntry) or keyHandlerInvalid
    keyHandlerInvalid = composer.changedInstance(folderRequesters) or keyHandlerInvalid
    keyHandlerInvalid = composer.changed(moreFoldersEntry) or keyHandlerInvalid
    val rememberedKeyHandler = composer.rememberedValue()
    val keyHandler = if (keyHandlerInvalid || rememberedKeyHandler === Composer.Empty) {
      // Only a key-down of DirectionUp is consumed, and only when folders exist. With 4 folder
      // entries, moveFolder receives lastIndex 3. With none, the handler returns false so Up falls
      // through to default focus handling. Any other key or key-up also returns false.
      val value = { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown)
          {
            when (event.key) {
              Key.DirectionUp -> {
                if (folderEntries.isNotEmpty())
                {
                  moveFolder(scope, folderMoving, toolsTopInsetPx, motion, gridState, sortEntry, folderRequesters, moreFoldersEntry, folderEntries.lastIndex)
                  true
                } else
                  {
                    false
                  }
              }
              else -> false
            }
          } else
          {
            false
          }
      }
      composer.updateRememberedValue(value)
      value
    } else
      {
        rememberedKeyHandler
      }
    composer.endReplaceGroup()
    // onPreviewKeyEvent runs before the action's own key handling, so Up is intercepted ahead of
    // it.
    val keyModifier = modifier.onPreviewKeyEvent(keyHandler as (KeyEvent) -> Boolean)
    composer.startReplaceGroup(-1633490746)
    // The click lambda depends only on model and library, so it is rebuilt just when one of those
    // two changes.
    var clickInvalid = composer.changedInstance(model)
    clickInvalid = composer.changedInstance(library) or clickInvalid
    val rememberedClick = composer.rememberedValue()
    val onClick = if (clickInvalid || rememberedClick === Composer.Empty) {
      val value: () -> Unit = { model.loadLibraryFolders(library, true) }
      composer.updateRememberedValue(value)
      value
    } else
      {
        rememberedClick
      }
    composer.endReplaceGroup()
    // The action receives the label text, the focus-and-key modifier and the remembered click
    // lambda.
    Action("更多文件夹", null, false, false, false, null, keyModifier, false, false, null, null, false, false, onClick as () -> Unit, composer, 6, 0, 8126)
    if (isTraceInProgress()) {
      traceEventEnd()
    }
  }
}
