/*
 * Builds the content of one lazy-list item for the audio-track action (音轨): on each composition it
 * passes a modifier from moveIntoContent and a click handler to Action. The handler's only effect
 * is to write "audio" into the shared panelState. It is kept in the composer's remembered slot, so
 * recompositions reuse the same lambda while the same panelState object is passed in.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class AudioActionItem (
    private val moveIntoContent: Function1<Modifier, Modifier>,
    private val panelState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, dirty: Int) {
        // When the change flags and composer.skipping show no reason to recompose, the else branch
        // skips to the group end and the item keeps what it emitted before.
        if ((dirty and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    417836050,
                    dirty,
                    -1,
                    "io.github.dalranor.sunnytv.feature.ui.MediaDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MediaDetailContent.kt:168)"
                )
            }
            val modifier = moveIntoContent(Modifier)
            composer.startReplaceGroup(5004770)
            val panelChanged = composer.changed(panelState)
            var onClick = composer.rememberedValue()
            // Composer.Empty marks the first composition, when nothing is remembered yet; the
            // lambda is rebuilt only then or when a different panelState is passed in.
            if (panelChanged || onClick === Composer.Empty) {
                onClick = {
                    panelState.value = "audio"
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            Action(
                "音轨", null, false, false, false, "audio", modifier, false, false, null, null,
                false, false, onClick as () -> Unit, composer, 196614, 0, 8094,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
