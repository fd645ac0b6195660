/*
 * Adds one lazy-list item holding a titled, horizontally laid out row of person cards. Clicking a
 * card passes the current entry, the chosen person and the whole people list to
 * model.openPersonFromDetail. A Down press inside the row calls moveContent toward similarIndex
 * with similarEntryFocus. This mirrors peopleKey, which moves back to similarIndex - 1 using the
 * entry focus that is attached to the first card here.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.feature.AppModel
import kotlinx.coroutines.CoroutineScope

/**
 * lowerTarget decides whether upToActions is attached to the column. detailRowGutter moves part of
 * the side padding into the row's content padding.
 */
internal fun LazyListScope.peopleSectionItem(
    people: List<MediaPerson>,
    item: MediaEntry,
    upToActions: Modifier,
    peopleEntryFocus: FocusRequester,
    similar: List<MediaEntry>,
    similarIndex: Int,
    similarEntryFocus: FocusRequester,
    list: LazyListState,
    contentMoving: MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    motion: MotionTokens,
    model: AppModel,
    lowerTarget: String,
    detailRowGutter: Dp
) {
    item {
        // The outer padding is pageSidePadding minus the gutter, clamped at zero, and the gutter
        // returns as start and end content padding. For example, with 48dp side padding and a 12dp
        // gutter, the column gets 36dp and the cards still start 48dp in.
        Column(
            modifier = Modifier
                .padding(horizontal = (pageSidePadding - detailRowGutter).coerceAtLeast(0.dp))
                .then(if (lowerTarget == "people") upToActions else Modifier),
        ) {
            // The title gets the same start gutter as the row, so it lines up with the first card.
            Box(Modifier.padding(start = detailRowGutter)) {
                SectionTitle("\u6f14\u5458\u8868")
            }
            StableLazyRow(
                // Down moves the content to the similar row when it has entries.
                modifier = Modifier.onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    when (event.key) {
                        Key.DirectionDown -> if (similar.isNotEmpty()) {
                            // The press is consumed once the move starts. If the similar list is
                            // empty, the handler returns false and default focus handling applies.
                            moveContent(coroutineScope, contentMoving, list, motion, similarIndex, similarEntryFocus)
                            true
                        } else {
                            false
                        }
                        else -> false
                    }
                },
                contentPadding = PaddingValues(
                    start = detailRowGutter,
                    end = detailRowGutter,
                    top = focusShadowTopGutter,
                    bottom = focusShadowBottomGutter
                ),
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(16.dp),
                userScrollEnabled = false,
            ) {
                // Keys include the index, so the same person listed at two positions still gets
                // distinct keys, for example 0:id:name:role and 3:id:name:role.
                itemsIndexed(
                    people,
                    key = { index, person -> "$index:${person.id}:${person.name}:${person.role}" },
                ) { index, person ->
                    PeopleCard(
                        person = person,
                        onClick = { selected ->
                            model.openPersonFromDetail(
                                backTarget = item,
                                person = selected,
                                contextualPeople = people,
                            )
                        },
                        modifier = Modifier.focusClass().focusGroup().then(
                            if (index == 0) Modifier.focusRequester(peopleEntryFocus).focusProperties {
                                canFocus = true
                            } else {
                                Modifier
                            }
                        ),
                    )
                }
            }
        }
    }
}
