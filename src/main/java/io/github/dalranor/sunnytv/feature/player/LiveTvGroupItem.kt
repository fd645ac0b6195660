/*
 * Renders one group row of the live guide's lazy list. It attaches that group's focus requester so
 * other rows can move focus to it, and adds a preview key handler built from the visible channels
 * and the enterChannels callback. Focus and click both pass the group name to handlers that share
 * groupDelegate and initialDelegate. The row shows as selected while groupDelegate holds its name.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent

import io.github.dalranor.sunnytv.source.iptv.TvChannel

/** Row content for one entry of the live group list. */
class LiveTvGroupItem(
    private val items: List<String>,
    private val groupFocus: Map<String, FocusRequester>,
    private val visible: List<IndexedValue<TvChannel>>,
    private val enterChannels: () -> Unit,
    private val groupDelegate: MutableState<String>,
    private val initialDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val item = items[index]
        // getValue throws NoSuchElementException when groupFocus has no requester for this group,
        // so the map needs an entry for every name in items.
        LiveGuideRow(
            tag = "live:group:$item",
            modifier = Modifier
                .focusRequester(
                    groupFocus.getValue(item),
                )
                .onPreviewKeyEvent(
                    LiveTvGroupKeyHandler(
                        visible = visible,
                        enterChannels = enterChannels,
                    ),
                ),
            selected = groupDelegate.value == item,
            onFocus = LiveTvGroupSelect(
                group = item,
                initialDelegate = initialDelegate,
                groupDelegate = groupDelegate,
            ),
            onClick = LiveTvGroupEnter(
                group = item,
                enterChannels = enterChannels,
                initialDelegate = initialDelegate,
                groupDelegate = groupDelegate,
            ),
            content = LiveTvGroupRowContent(
                group = item,
            ),
        )
    }
}
