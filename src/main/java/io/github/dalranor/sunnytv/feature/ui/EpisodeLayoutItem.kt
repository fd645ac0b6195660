/*
 * Renders one lazy-list item holding EpisodeLayoutButtons for the given library entry and layout
 * string, and does no work when the composer reports nothing to redo.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class EpisodeLayoutItem(
    private val library: MediaEntry,
    private val episodeLayout: String,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
      // When the low flag bit of i is clear, bit 16 is set and the composer is skipping, the item
      // keeps its earlier output.
      if ((i and 17) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) traceEventStart(-147551063, i, -1, "io.github.dalranor.sunnytv.feature.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowseScreens.kt:771)")
        EpisodeLayoutButtons(library, episodeLayout, null, true, composer, 3072, 4)
        if (isTraceInProgress()) traceEventEnd()
      }
    }
}
