/*
 * Shows the similar-titles shelf of a detail page as a lazy-list item. Key events reach a
 * MediaDetailKeyHandler before the shelf sees them. That handler is built from the people list,
 * similarIndex as its current index, the people focus requester, the scroll state, the motion
 * tokens and the shared content-moving flag. The shelf itself lists the similar entries and opens
 * a detail route for the one that is clicked.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPerson
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.feature.Route

import kotlinx.coroutines.CoroutineScope

internal class MediaDetailSimilarShelf(
    private val detailRowGutter: Dp,
    private val people: List<MediaPerson>,
    private val contentMoving: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val list: LazyListState,
    private val motion: MotionTokens,
    private val similarIndex: Int,
    private val peopleEntryFocus: FocusRequester,
    private val similar: List<MediaEntry>,
    private val similarEntryFocus: FocusRequester,
    private val model: AppModel,
) {
    /**
     * The box inset is the page side padding minus the gutter, clamped at zero, and the gutter
     * itself goes to MediaShelf as horizontalPadding. With, say, 48dp and 16dp the box pads 32dp,
     * and a 60dp gutter gives 0dp instead of a negative value.
     */
    @Composable
    fun LazyItemScope.Content() {
        // Key handling is rebuilt only when one of its inputs changes.
        Box(Modifier.padding(horizontal = (pageSidePadding - detailRowGutter).coerceAtLeast(0.dp)).onPreviewKeyEvent(
            remember(people, contentMoving, scope, list, motion, similarIndex, peopleEntryFocus) {
                // The remembered handler object is passed straight to onPreviewKeyEvent, so it
                // must act as a (KeyEvent) -> Boolean function.
                MediaDetailKeyHandler(
                    people = people,
                    currentIndex = similarIndex,
                    peopleEntryFocus = peopleEntryFocus,
                    scope = scope,
                    contentMoving = contentMoving,
                    list = list,
                    motion = motion,
                )
            }
        ), contentAlignment = Alignment.TopStart) {
            MediaShelf(
                title = "相似推荐",
                list = similar,
                focusRequester = similarEntryFocus,
                onClick = { model.navigate(Route.Detail(it)) },
                horizontalPadding = detailRowGutter,
            )
        }
    }
}
