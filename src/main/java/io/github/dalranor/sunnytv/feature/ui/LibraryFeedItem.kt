/*
 * Renders one library card of a lazy feed by its index, opening the library route on click and the
 * item's actions on long click.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route

@Composable
internal fun LazyItemScope.LibraryFeedItem(
    index: Int,
    items: List<MediaEntry>,
    librariesFocus: FocusRequester,
    model: AppModel,
) {
    val entry = items[index]
    // Only the card at index 0 carries librariesFocus, so the request in homeHeroDown lands on the
    // row's first card; both callbacks are keyed on model and entry, so they change when the item
    // does.
    LibraryCard(
        item = entry,
        modifier = if (index == 0) Modifier.focusRequester(librariesFocus) else Modifier,
        onLongClick = remember(model, entry) { { model.showItemActions(entry) } },
        onClick = remember(model, entry) { { model.navigate(Route.Library(entry)) } },
    )
}
