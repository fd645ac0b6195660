/*
 * Builds the lazy-list item for the subtitle action (CC 字幕). Action receives the label, a modifier
 * from moveIntoContent and a click handler whose only effect is to set the shared panelState to
 * "subtitle".
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class SubtitleActionItem (
    private val moveIntoContent: Function1<Modifier, Modifier>,
    private val panelState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, dirty: Int) {
        if ((dirty and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    596129616,
                    dirty,
                    -1,
                    "io.github.dalranor.sunnytv.feature.ui.MediaDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MediaDetailContent.kt:170)"
                )
            }
            val modifier = moveIntoContent(Modifier)
            // The replace group wraps the remembered slot. startReplaceGroup and endReplaceGroup
            // must stay paired, or the composer's slot table goes out of step.
            composer.startReplaceGroup(5004770)
            val panelChanged = composer.changed(panelState)
            var onClick = composer.rememberedValue()
            // The handler is built on first composition, when the slot holds Composer.Empty, or
            // when a different panelState instance is passed. Otherwise the stored lambda is
            // reused.
            if (panelChanged || onClick === Composer.Empty) {
                onClick = {
                    panelState.value = "subtitle"
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            Action(
                "CC  字幕", null, false, false, false, null, modifier, false, false, null, null,
                false, false, onClick as () -> Unit, composer, 6, 0, 8126,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping keeps the previously emitted item when neither the change flags nor
        // composer.skipping call for recomposition.
        composer.skipToGroupEnd()
    }
}
