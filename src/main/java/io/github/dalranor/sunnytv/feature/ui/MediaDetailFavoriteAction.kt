/*
 * Renders the favorite toggle for one entry. The label and the selected flag both follow
 * item.favorite, and choosing the item passes the entry to model.favorite. Like the back action,
 * it takes the shared FocusRequester only when entryActionId is "detail-favorite".
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

@Suppress("FunctionName", "VariableName")
internal class MediaDetailFavoriteAction(
    private val item: MediaEntry,
    private val moveIntoContent: (Modifier) -> Modifier,
    private val entryActionId: String,
    private val entryActionFocus: FocusRequester,
    private val model: AppModel,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Worked case for highlighted: an unplayable entry of type "Movie" gives true && true, so
        // it is highlighted. An unplayable "Series" or "Season" gives false, and any playable
        // entry also gives false.
        Action(
            text = if (item.favorite) "已收藏" else "收藏",
            id = "detail-favorite",
            selected = item.favorite,
            // Favorite becomes the primary action when the entry cannot be played and has no episodes
            highlighted = !item.isPlayable && item.type !in setOf("Series", "Season"),
            modifier = moveIntoContent(
                Modifier.then(if (entryActionId == "detail-favorite") Modifier.focusRequester(entryActionFocus) else Modifier),
            ),
        ) { model.favorite(item) }
    }
}
