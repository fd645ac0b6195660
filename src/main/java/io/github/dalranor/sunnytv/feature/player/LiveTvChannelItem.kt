/*
 * Renders one channel row of the live guide's lazy list. It looks up the indexed channel at the
 * list position and passes it to LiveGuideRow with focus, selection and click handlers built from
 * the constructor values. The global index carried by each IndexedValue drives the tag, the
 * selected flag and the match against the entry channel; the list position does not. groupDelegate
 * and initialDelegate are MutableState objects passed into the handlers, so the caller and the row
 * share that state.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester

import io.github.dalranor.sunnytv.source.iptv.TvChannel

/** Row content for one entry of the live channel list. */
class LiveTvChannelItem(
    private val items: List<IndexedValue<TvChannel>>,
    private val entry: IndexedValue<TvChannel>?,
    private val channelFocus: FocusRequester,
    private val groupFocus: Map<String, FocusRequester>,
    private val current: Int,
    private val onChoose: (TvChannel) -> Unit,
    private val groupDelegate: MutableState<String>,
    private val initialDelegate: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException, so the lazy list's item count
        // must equal items.size.
        val item = items[index]
        // globalIndex is the channel's position in the full list. For example, if items holds
        // entries 5 and 9, index 1 yields globalIndex 9.
        val (globalIndex, channel) = item
        // initial is true only while initialDelegate holds true and this row is the entry channel.
        // With a null entry, entry?.index is null and never equals globalIndex, so initial is
        // false.
        LiveGuideRow(
            tag = "live:channel:$globalIndex",
            modifier = Modifier
                .then(
                    // Only the entry channel takes the channel focus requester.
                    if (
                        entry !=
                        null &&
                        globalIndex == entry.index
                    ) {
                        Modifier
                            .focusRequester(channelFocus)
                    } else {
                        // An empty Modifier leaves the chain unchanged for every other row.
                        Modifier
                    },
                )
                .focusProperties(
                    LiveTvGroupFocusProperties(
                        groupFocus = groupFocus,
                        
                        groupDelegate = groupDelegate,
                    ),
                ),
            selected = globalIndex == current,
            initial = initialDelegate.value &&
                globalIndex ==
                entry?.index,
            onFocus = LiveTvChannelInitialReset(
                initialDelegate = initialDelegate,
            ),
            onClick = LiveTvChannelSelect(
                onChoose = onChoose,
                entry = item,
            ),
            content = LiveTvChannelRowContent(
                entry = item,
                channel = channel,
                current = current,
            ),
        )
    }
}
