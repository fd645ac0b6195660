/*
 * Draws the subtitle-preference action. Its label joins a fixed prefix with the name paired to the
 * current preference, and a click sets chooser to "subtitle". Where the sort and view actions pass
 * a string as Action's second argument, this one passes null.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import io.github.dalranor.sunnytv.core.model.Presentation

internal class SubtitleItem(
    private val subtitlePreference: String?,
    private val chooser: MutableState<String?>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(item: LazyItemScope, composer: Composer, i: Int) {
      if ((i and 17) == 16 && composer.skipping) {
        composer.skipToGroupEnd()
      } else {
        if (isTraceInProgress()) traceEventStart(1033271429, i, -1, "io.github.dalranor.sunnytv.feature.ui.LibraryScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (BrowseScreens.kt:769)")
        // If no pair's first equals subtitlePreference, the fixed fallback name is shown; a null
        // preference matches only a pair keyed by null.
        val label = "字幕偏好：${Presentation.subtitles.firstOrNull { it.first == subtitlePreference }?.second ?: "媒体默认"}"
        composer.startReplaceGroup(5004770)
        var subtitleClick = composer.rememberedValue()
        // The handler is built once per slot and reused, because it only writes a constant.
        if (subtitleClick == Composer.Empty) {
          subtitleClick = { chooser.value = "subtitle" }
          composer.updateRememberedValue(subtitleClick)
        }
        composer.endReplaceGroup()
        Action(
          label, null, false, false, false, null, null, false, true, null, null, false, false,
          subtitleClick as Function0<Unit>,
          composer, 100663296, 3072, 7934
        )
        if (isTraceInProgress()) traceEventEnd()
      }
    }
}
