/*
 * Renders the episodes section of a lazy list as a titled column of episode-layout buttons. Both
 * the navigation modifier and the lower-content focus requester are wired in only when lowerTarget
 * is "episodes".
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.MediaEntry

@Composable
internal fun LazyItemScope.MediaEpisodesItem(
    lowerTarget: String,
    upToActions: Modifier,
    item: MediaEntry,
    episodeLayout: String,
    lowerContentFocus: FocusRequester,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = pageSidePadding)
            .then(if (lowerTarget == "episodes") upToActions else Modifier),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        SectionTitle("剧集")
        EpisodeLayoutButtons(
            item = item,
            episodeLayout = episodeLayout,
            lowerContentFocus = lowerContentFocus.takeIf { lowerTarget == "episodes" },
        )
    }
}
