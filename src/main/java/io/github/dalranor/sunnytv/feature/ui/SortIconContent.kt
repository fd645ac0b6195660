/*
 * Draws the icon inside the sort action: a shuffle line icon when the sort key is "Random",
 * otherwise direction arrows that follow the ascending flag.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color

internal class SortIconContent(
    private val sort: MutableState<String>,
    private val ascending: MutableState<Boolean>,
) : Function3<Color, Composer, Int, Unit> {
    override fun invoke(color: Color, composer: Composer, changed: Int) {
        var changed = changed
        // If the caller left the change bits for color unset, they are filled in here: 4 when
        // color changed, 2 when it did not.
        if ((changed and 6) == 0) changed = changed or if (composer.changed(color)) 4 else 2

      // Example: the flags enter as 16 with color unchanged and become 18; 18 and 19 is 18, so a
      // skipping composer skips. A changed color gives 20, which recomposes.
      if ((changed and 19) == 18 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) traceEventStart(1133852245, changed, -1, "io.github.dalranor.sunnytv.feature.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowseScreens.kt:768)")
        if (sort.value == "Random") {
          composer.startReplaceGroup(-1289684916)
          LineIcon("shuffle", color, null, false, 0L, composer, changed shl 3 and 112 or 6, 28)
        } else {
          composer.startReplaceGroup(-1289683977)
          SortDirectionArrows(ascending.value, color, null, false, composer, changed shl 3 and 112, 12)
        }
        composer.endReplaceGroup()
        if (isTraceInProgress()) traceEventEnd()
      }
    }
}
