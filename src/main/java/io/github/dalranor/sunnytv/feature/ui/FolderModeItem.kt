package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class FolderModeItem(
    private val folderMode: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
      if ((i and 17) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) traceEventStart(-813727072, i, -1, "io.github.dalranor.sunnytv.feature.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowseScreens.kt:780)")
        // The label is one of two fixed strings, chosen by the current flag, and the same read
        // also drives the selected state.
        val label = if (folderMode.value) "按海报" else "按文件夹"
        val selected = folderMode.value
        composer.startReplaceGroup(5004770)
        // This compares the state object itself, so the handler is rebuilt only for a different
        // MutableState. Flips of its value reuse the old lambda, which reads the value when
        // clicked.
        val changed = composer.changed(folderMode)
        var folderModeClick = composer.rememberedValue()
        if (changed || folderModeClick == Composer.Empty) {
          folderModeClick = { folderMode.value = !folderMode.value }
          composer.updateRememberedValue(folderModeClick)
        }
        composer.endReplaceGroup()
        Action(
          label, "library-folder-mode", false, false, selected, null, null, false, true, null, null, false, false,
          folderModeClick as Function0<Unit>,
          composer, 100663344, 0, 7916
        )
        if (isTraceInProgress()) traceEventEnd()
      }
    }
}
