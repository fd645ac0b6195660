/*
 * Shows the current Monet colour style as a choice row. A click opens the picker by writing a key
 * into a chooser state that other rows share.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import io.github.dalranor.sunnytv.core.model.MonetPolicy
import io.github.dalranor.sunnytv.feature.AppModel

internal class MonetStyleChoiceItem(
    private val model: AppModel,
    private val chooser: MutableState<String?>
) {
    @Composable
    operator fun invoke(
      itemScope: LazyItemScope
    ) {
            // Writing "monet-style" into chooser replaces any key that is already there, such as
            // "monet-source", so only one picker is asked for at a time.
            SettingChoiceRow(
            title = "色彩倾向",
            value = MonetPolicy.styles.first {
                // The stored setting goes through MonetPolicy.style, and the label is the second
                // part of the first matching pair in styles. If no pair matches, first throws
                // NoSuchElementException.
                it.first == MonetPolicy.style(model.settings.monetStyle)
            }.second,
            onClick = { chooser.value = "monet-style" },
            )
    }
}
