/*
 * Builds the lazy-list item for the find-subtitles action (查找字幕). It passes a modifier from
 * moveIntoContent and a remembered click handler to Action, and the handler only sets the shared
 * panelState to "subtitle-search".
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class SubtitleSearchActionItem (
    private val moveIntoContent: Function1<Modifier, Modifier>,
    private val panelState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, dirty: Int) {
        // The body runs only when the change flags or composer.skipping require it; otherwise the
        // final skipToGroupEnd reuses the earlier output.
        if ((dirty and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1636943529,
                    dirty,
                    -1,
                    "io.github.dalranor.sunnytv.feature.ui.MediaDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MediaDetailContent.kt:172)"
                )
            }
            val modifier = moveIntoContent(Modifier)
            composer.startReplaceGroup(5004770)
            val panelChanged = composer.changed(panelState)
            var onClick = composer.rememberedValue()
            // The remembered lambda depends only on panelState. A new one is stored on first
            // composition, when the slot holds Composer.Empty, or after panelState changes
            // identity, so Action otherwise sees the same instance each time.
            if (panelChanged || onClick === Composer.Empty) {
                onClick = {
                    panelState.value = "subtitle-search"
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            Action(
                "查找字幕", null, false, false, false, null, modifier, false, false, null, null,
                false, false, onClick as () -> Unit, composer, 6, 0, 8126,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only when recomposition can be skipped, since the composing branch returns
        // before this line.
        composer.skipToGroupEnd()
    }
}
