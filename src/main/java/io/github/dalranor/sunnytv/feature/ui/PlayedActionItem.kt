/*
 * Builds the lazy-list item for the watched-state action. The label and the flag passed to Action
 * are read from entry.played on every composition, and clicking only sets the shared panelState to
 * "played".
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class PlayedActionItem (
    private val entry: MediaEntry,
    private val moveIntoContent: Function1<Modifier, Modifier>,
    private val panelState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, dirty: Int) {
        if ((dirty and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2106162706,
                    dirty,
                    -1,
                    "io.github.dalranor.sunnytv.feature.ui.MediaDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MediaDetailContent.kt:175)"
                )
            }
            // For example, entry.played true gives the label 已看 (watched) and played true, while
            // false gives 标记已看 (mark as watched) and played false.
            val label = if (entry.played) "已看" else "标记已看"
            val played = entry.played
            val modifier = moveIntoContent(Modifier)
            // Only panelState is checked as a remember input because the lambda does not capture
            // entry. A changed entry still updates label and played, since both are read outside
            // the remembered value.
            composer.startReplaceGroup(5004770)
            val panelChanged = composer.changed(panelState)
            var onClick = composer.rememberedValue()
            if (panelChanged || onClick === Composer.Empty) {
                onClick = {
                    panelState.value = "played"
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            Action(
                label, "detail-played", false, false, played, null, modifier, false, false, null, null,
                false, false, onClick as () -> Unit, composer, 48, 0, 8108,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Reached only when nothing needs recomposing; skipToGroupEnd keeps the previous output of
        // this item.
        composer.skipToGroupEnd()
    }
}
