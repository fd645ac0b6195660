/*
 * Renders the card at one index of a lazy list of media entries, with no selection marking. Its
 * click and details callbacks are built for that entry.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

private class HeroMediaItemContent(
    private val items: List<MediaEntry>,
    private val onSelect: (MediaEntry) -> Unit,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item: MediaEntry
        val onHeroSelect: () -> Unit
        val onHeroDetails: () -> Unit
        val tag: String
        item = items[i]
        // remember keeps the same lambda across recompositions until onSelect or item changes, so
        // the card gets a stable callback.
        onHeroSelect = remember(onSelect, item) { heroSelect(onSelect, item) }
        onHeroDetails = remember(model, item) { heroOpenModel(model, item) }
        tag = "hero:" + item.key
        MediaCard(
            item = item,
            onClick = onHeroSelect,
            onDetails = onHeroDetails,
            testTag = tag,
        )
    }
}
