/*
 * Renders a lazy-list item that lists an entry's children as selectable accordion cards under a
 * section title. The selected index lives in a shared MutableIntState, so choosing a card writes
 * to it and the item recomposes with the new selection. Only when the lower focus target is
 * "seasons" does the column take the upToActions modifier and the first card take the lower
 * content focus requester, so focus sent to that requester lands on this section.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.core.model.MediaEntry

internal class MediaDetailChildrenItem(
    private val lowerTarget: String?,
    private val upToActions: Modifier,
    private val children: List<MediaEntry>,
    private val childSelected: MutableIntState,
    private val lowerContentFocus: FocusRequester,
    private val item: MediaEntry,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        val modifier = Modifier
            .padding(horizontal = pageSidePadding)
            .then(if (lowerTarget == "seasons") upToActions else Modifier)
        // Keyed on the state object, so the callback keeps its identity across recompositions
        // instead of being rebuilt each time.
        val onSelect = remember(childSelected) { { index: Int -> childSelected.intValue = index } }
        Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            SectionTitle("选择季")
            AccordionCards(
                items = children,
                selectedIndex = childSelected.intValue,
                onSelect = onSelect,
                firstFocusRequester = if (lowerTarget == "seasons") Modifier.focusRequester(lowerContentFocus) else Modifier,
                target = "children:${item.key}",
                wrapAround = true,
            )
        }
    }
}
