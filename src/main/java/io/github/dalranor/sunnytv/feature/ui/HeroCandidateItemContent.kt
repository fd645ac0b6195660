/*
 * Renders the card at one index of a lazy list of media entries. The card is marked selected when
 * its entry equals the first entry of the candidate list. Its click and details callbacks are
 * built for that entry.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

private class HeroCandidateItemContent(
    private val items: List<MediaEntry>,
    private val candidates: List<MediaEntry>,
    private val onSelect: (MediaEntry) -> Unit,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val item: MediaEntry
        val selectedHero: Boolean
        val onHeroSelect: () -> Unit
        val onHeroDetails: () -> Unit
        val tag: String
        item = items[i]
        // The check uses MediaEntry's equals. An empty candidates list yields null, so no card is
        // marked selected.
        selectedHero = item == candidates.firstOrNull()
        onHeroSelect = remember(onSelect, item) { heroSelect(onSelect, item) }
        onHeroDetails = remember(model, item) { heroOpenModel(model, item) }
        tag = "hero:" + item.key
        MediaCard(
            item = item,
            selected = selectedHero,
            onClick = onHeroSelect,
            onDetails = onHeroDetails,
            testTag = tag,
        )
    }
}
