/*
 * Shows the main play button of a detail page as a lazy-list item. Clicking it passes the entry
 * and false to the supplied play callback, and the entry action focus requester lets focus be
 * moved onto it.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class MediaDetailPlayAction(
    private val item: MediaEntry,
    private val moveIntoContent: (Modifier) -> Modifier,
    private val entryActionFocus: FocusRequester,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The label switches to the resume wording only when the stored position is above zero, so
        // an entry at 0 ms shows the plain play label.
        Action(
            text = if (item.positionMs > 0) "▶  继续播放" else "▶  播放",
            id = "detail-play",
            highlighted = true,
            selected = true,
            modifier = moveIntoContent(Modifier.focusRequester(entryActionFocus)),
            onClick = { onPlay(item, false) },
        )
    }
}
