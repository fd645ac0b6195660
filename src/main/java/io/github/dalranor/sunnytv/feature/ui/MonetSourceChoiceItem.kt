/*
 * Shows the current Monet colour source as a choice row. A click opens the picker by writing a key
 * into a chooser state that other rows share.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.dalranor.sunnytv.core.model.MonetPolicy
import io.github.dalranor.sunnytv.feature.AppModel

internal class MonetSourceChoiceItem(
    private val model: AppModel,
    private val chooser: MutableState<String?>
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope) {
            // The caller opens the matching picker from the key "monet-source", which differs from
            // the "monet-style" key of the style row.
            SettingChoiceRow(
            title = "取色来源",
            value = MonetPolicy.sources.first {
                // The stored setting goes through MonetPolicy.source, and the label comes from the
                // first pair in sources with a matching key. If no pair matches, first throws
                // NoSuchElementException.
                it.first == MonetPolicy.source(model.settings.monetSource)
            }.second,
            onClick = { chooser.value = "monet-source" },
            )
    }
}
