/*
 * Builds the sort action in the lazy list. Its label comes from the current sort key, its icon is
 * a remembered SortIconContent lambda, and a click sets chooser to "sort". The sortEntry focus
 * requester is attached to the action through its modifier.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import io.github.dalranor.sunnytv.core.model.Presentation

internal class SortItem(
    private val sortEntry: FocusRequester,
    private val sort: MutableState<String>,
    private val ascending: MutableState<Boolean>,
    private val chooser: MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
      if ((i and 17) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) traceEventStart(1038727118, i, -1, "io.github.dalranor.sunnytv.feature.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowseScreens.kt:763)")
        // Looks up the display name paired with the current sort key; an unknown key gives an
        // empty label.
        val label = Presentation.sorts.firstOrNull { it.first == sort.value }?.second ?: ""
        val sortEntryModifier = Modifier.focusRequester(sortEntry)
        // The key here matches the one SortIconContent traces with, and the icon reads sort and
        // ascending from their states each time it draws.
        val sortIcon = rememberComposableLambda(1133852245, true, SortIconContent(sort, ascending), composer, 54)
        composer.startReplaceGroup(5004770)
        var sortChooserClick = composer.rememberedValue()
        // The handler is created only when its slot is empty and is then reused, with no change
        // check on chooser.
        if (sortChooserClick == Composer.Empty) {
          sortChooserClick = { chooser.value = "sort" }
          composer.updateRememberedValue(sortChooserClick)
        }
        composer.endReplaceGroup()
        Action(
          label, "library-sort", false, false, false, null, sortEntryModifier, false, true, null, sortIcon, false, false,
          sortChooserClick as Function0<Unit>,
          composer, 100663344, 3078, 6844
        )
        if (isTraceInProgress()) traceEventEnd()
      }
    }
}
