/*
 * Renders the playback-resources section as a title showing the version count, above a horizontal
 * row with one card per media version. The upToActions modifier is attached only when lowerTarget
 * is "versions". Each card gets the full version list, the entry, the target, the focus requester
 * and the current version, and builds its own content from them. User scrolling is turned off on
 * the row.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.feature.AppModel

@Composable
internal fun LazyItemScope.MediaVersionResourcesItem(
    detailRowGutter: Dp,
    lowerTarget: String,
    upToActions: Modifier,
    versions: List<MediaVersion>,
    item: MediaEntry,
    resourceWidth: Dp,
    lowerContentFocus: FocusRequester,
    version: MediaVersion,
    model: AppModel,
) {
    Column(
        // The row gutter is taken out of the side padding, never going below zero.
        modifier = Modifier
            .padding(horizontal = (pageSidePadding - detailRowGutter).coerceAtLeast(0.dp))
            .then(if (lowerTarget == "versions") upToActions else Modifier),
    ) {
        // Indenting the title by the gutter lines it up with the first card, because the row's
        // content padding starts at that same gutter.
        Box(modifier = Modifier.padding(start = detailRowGutter)) {
            SectionTitle("播放资源", "${versions.size} 个版本")
        }
        StableLazyRow(
            modifier = Modifier.testTag("detail:resources"),
            contentPadding = PaddingValues(horizontal = detailRowGutter, vertical = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            userScrollEnabled = false,
        ) {
            // Prefixing the index keeps keys unique even when versions share an id; for example,
            // two versions with id 7 at positions 0 and 1 get keys "0:7" and "1:7". Lazy-list keys
            // must be unique.
            itemsIndexed(
                items = versions,
                key = { index, v -> "$index:${v.id}" },
            ) { index, v ->
                MediaVersionItem(index, v, versions, item, resourceWidth, lowerTarget, lowerContentFocus, version, model)
            }
        }
    }
}
