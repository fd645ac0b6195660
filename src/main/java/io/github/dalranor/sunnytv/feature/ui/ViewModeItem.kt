/*
 * Draws the library view-mode action. Its label reflects the current artwork mode, and a click
 * saves the next mode for this library into the app settings.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

internal class ViewModeItem(
    private val mode: String,
    private val model: AppModel,
    private val library: MediaEntry,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
      if ((i and 17) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) traceEventStart(-762877838, i, -1, "io.github.dalranor.sunnytv.feature.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowseScreens.kt:774)")
        // Thumb and Banner have their own names; any other mode, Poster included, shows the poster
        // name.
        val label = "视图：${if (mode == "Thumb") "背景" else if (mode == "Banner") "横幅" else "海报"}"
        composer.startReplaceGroup(-1746271574)
        // The non-short-circuit or runs all three checks every time, which keeps their slot reads
        // in step. mode is compared by equality, while model and library are compared by identity.
        val z = composer.changed(mode) or composer.changedInstance(model) or composer.changedInstance(library)
        var viewModeClick = composer.rememberedValue()
        if (z || viewModeClick == Composer.Empty) {
          // Cycles Poster to Thumb to Banner and back to Poster; an unrecognised mode restarts at
          // Poster. Adding the pair replaces any mode already stored under library.key.
          viewModeClick = {
            val next = when (mode) {
              "Poster" -> "Thumb"
              "Thumb" -> "Banner"
              else -> "Poster"
            }
            model.saveSettings(model.settings.copy(libraryArtworkModes = model.settings.libraryArtworkModes + (library.key to next)))
          }
          composer.updateRememberedValue(viewModeClick)
        }
        composer.endReplaceGroup()
        Action(
          label, "library-view", false, false, false, null, null, false, true, null, null, false, false,
          viewModeClick as Function0<Unit>,
          composer, 100663344, 0, 7932
        )
        if (isTraceInProgress()) traceEventEnd()
      }
    }
}
