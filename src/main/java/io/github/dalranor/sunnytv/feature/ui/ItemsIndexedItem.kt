/*
 * Renders one folder tile of the library grid for a given index, taking the entry from items and
 * its FocusRequester from folderRequesters, so both lists must hold at least index + 1 elements.
 * It passes LibraryLatestRow a left-move callback and, when allowed, a right-move callback. Each
 * callback calls moveFolder with the shared coroutine scope, folderMoving flag, inset, motion
 * tokens, grid state and focus targets. The callbacks are cached in composer slots and rebuilt
 * only when a captured value changes, so the replace groups must open and close in the same order
 * on every pass.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry

import kotlinx.coroutines.CoroutineScope

/**
 * Content of a folder row in the library grid.
 */
class ItemsIndexedItem(
  private val items: List<MediaEntry>,
  private val folderRequesters: List<FocusRequester>,
  private val scope: CoroutineScope,
  private val toolsTopInsetPx: Int,
  private val motion: MotionTokens,
  private val gridState: LazyGridState,
  private val sortEntry: FocusRequester,
  private val moreFoldersEntry: FocusRequester,
  private val folderEntries: List<MediaEntry>,
  private val moreFolders: Boolean,
  private val folderMoving: MutableState<Boolean>
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override fun invoke(
    itemScope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int
  ) {
    sourceInformation(composer, "C579@25929L26:LazyGridDsl.kt#7791vq")
    var dirty = changed
    // When the caller gave no change flags for the scope (the bits in 6 are zero), the composer is
    // asked and records 4 for changed or 2 for unchanged; the index uses bits 48 the same way,
    // with 32 or 16.
    if ((dirty and 6) == 0) {
      val scopeGroup = if (composer.changed(itemScope)) 4 else 2
      dirty = dirty or scopeGroup
    }
    if ((dirty and 48) == 0) {
      val indexGroup = if (composer.changed(index)) 32 else 16
      dirty = dirty or indexGroup
    }
    // The body runs only when the merged flags say it must; otherwise skipToGroupEnd at the bottom
    // keeps the previous output.
    if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
      if (isTraceInProgress()) {
        traceEventStart(1229287273, dirty, -1, "androidx.compose.foundation.lazy.grid.itemsIndexed.<anonymous> (LazyGridDsl.kt:579)")
      }
      val item = items[index]
      composer.startReplaceGroup(1565880211)
      val folder = folderRequesters[index]
      composer.startReplaceGroup(-1224400529)
      var leftInvalid = composer.changedInstance(scope)
      leftInvalid = composer.changed(toolsTopInsetPx) or leftInvalid
      leftInvalid = composer.changed(motion) or leftInvalid
      leftInvalid = composer.changed(gridState) or leftInvalid
      leftInvalid = composer.changed(sortEntry) or leftInvalid
      leftInvalid = composer.changedInstance(folderRequesters) or leftInvalid
      leftInvalid = composer.changed(moreFoldersEntry) or leftInvalid
      // The index counts as changed if it is flagged 32, or if the xor leaves more than 32 and the
      // composer reports a change; an index flagged 16 gives 16 xor 48 = 32, which is not above
      // 32, so the index alone does not rebuild the lambda.
      val indexBits = (dirty and 112) xor 48
      leftInvalid = leftInvalid or ((indexBits > 32 && composer.changed(index)) || (dirty and 48) == 32)
      val rememberedLeft = composer.rememberedValue()
      // A new lambda is made only when an input changed or the slot is still empty; otherwise the
      // same instance is reused, so LibraryLatestRow receives a stable reference.
      val onMoveLeft = (if (leftInvalid || rememberedLeft === Composer.Empty) {
        val value: () -> Unit = { moveFolder(scope, folderMoving, toolsTopInsetPx, motion, gridState, sortEntry, folderRequesters, moreFoldersEntry, index - 1) }
        composer.updateRememberedValue(value)
        value
      } else
        {
          rememberedLeft
        }) as () -> Unit
      composer.endReplaceGroup()
      // This group wraps both branches so the slot layout stays aligned whether or not a right
      // callback exists.
      composer.startReplaceGroup(-780768313)
      // With 3 folder entries lastIndex is 2, so index 2 gets no right move unless moreFolders is
      // true, in which case it moves toward index 3.
      val onMoveRight = if (index >= folderEntries.lastIndex && !moreFolders) {
        null
      } else
        {
          composer.startReplaceGroup(-1224400529)
          var rightInvalid = composer.changedInstance(scope)
          rightInvalid = composer.changed(toolsTopInsetPx) or rightInvalid
          rightInvalid = composer.changed(motion) or rightInvalid
          rightInvalid = composer.changed(gridState) or rightInvalid
          rightInvalid = composer.changed(sortEntry) or rightInvalid
          rightInvalid = composer.changedInstance(folderRequesters) or rightInvalid
          rightInvalid = composer.changed(moreFoldersEntry) or rightInvalid
          rightInvalid = rightInvalid or ((indexBits > 32 && composer.changed(index)) || (dirty and 48) == 32)
          val rememberedRight = composer.rememberedValue()
          val value = if (rightInvalid || rememberedRight === Composer.Empty) {
            val moveRight: () -> Unit = { moveFolder(scope, folderMoving, toolsTopInsetPx, motion, gridState, sortEntry, folderRequesters, moreFoldersEntry, index + 1) }
            composer.updateRememberedValue(moveRight)
            moveRight
          } else
            {
              rememberedRight
            }
          composer.endReplaceGroup()
          value as () -> Unit
        }
      composer.endReplaceGroup()
      LibraryLatestRow(item, true, folder, onMoveLeft, onMoveRight, focusShadowGutter, composer, 196656, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else
      {
        // Nothing above was read, so the remembered callbacks stay in place untouched.
        composer.skipToGroupEnd()
      }
  }
}
