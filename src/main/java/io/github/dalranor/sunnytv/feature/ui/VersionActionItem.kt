/*
 * Builds the lazy-list item for the version action (版本). It hands Action a label, a modifier from
 * moveIntoContent and a click handler that only sets the shared panelState to "version".
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

internal class VersionActionItem (
    private val moveIntoContent: Function1<Modifier, Modifier>,
    private val panelState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, dirty: Int) {
        // The composing branch runs when the change flags or composer.skipping say the item must
        // be redrawn; otherwise the item skips to its group end.
        if ((dirty and 17) != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    506982833,
                    dirty,
                    -1,
                    "io.github.dalranor.sunnytv.feature.ui.MediaDetailContent.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MediaDetailContent.kt:169)"
                )
            }
            val modifier = moveIntoContent(Modifier)
            composer.startReplaceGroup(5004770)
            val panelChanged = composer.changed(panelState)
            var onClick = composer.rememberedValue()
            // A new handler is created and stored only on first composition, when the slot holds
            // Composer.Empty, or when a different panelState is passed. Repeated recompositions
            // keep the same lambda.
            if (panelChanged || onClick === Composer.Empty) {
                onClick = {
                    panelState.value = "version"
                }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            Action(
                "▱  版本", null, false, false, false, null, modifier, false, false, null, null,
                false, false, onClick as () -> Unit, composer, 6, 0, 8126,
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skipping keeps the previously emitted content; the composing branch returns early, so
        // both paths never run together.
        composer.skipToGroupEnd()
    }
}
