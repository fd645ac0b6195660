/*
 * Renders one saved source as a card whose edit and delete actions report this source through
 * shared mutable state holders.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import io.github.dalranor.sunnytv.core.model.SourceConfig

internal class SavedSourceItem(
    private val source: SourceConfig,
    private val editingSource: MutableState<SourceConfig?>,
    private val removing: MutableState<SourceConfig?>,
) {
    @androidx.compose.runtime.Composable
    operator fun invoke(scope: LazyItemScope) {
        // Keyed only on source, so both lambdas keep the state holders passed when this source was
        // first composed.
        val edit = remember(source) { { editingSource.value = source } }
        val delete = remember(source) { { removing.value = source } }
        SavedSourceCard(source, edit, delete)
    }
}
