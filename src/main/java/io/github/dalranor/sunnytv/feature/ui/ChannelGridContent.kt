package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import kotlin.math.max

@Composable
private fun ChannelGridContent(
    columnScope: ColumnScope,
    handset: Boolean,
    listState: LazyGridState,
    visible: List<TvChannel>,
    source: SourceConfig?,
    searchingDelegate: MutableState<Boolean>,
    groupFocus: Map<String, FocusRequester>,
    groupDelegate: MutableState<String>,
    focusedChannelDelegate: MutableState<String>,
    onPlay: (MediaEntry, Boolean) -> Unit,
    model: AppModel,
    numbers: Map<String, Int>,
    firstChannel: FocusRequester,
    sourceFocus: FocusRequester,
    queryFocus: FocusRequester,
) {
    // weight() exists only inside ColumnScope, so it is built there and chained on; the grid then
    // takes the height left over by its siblings in the column.
    with(columnScope) {
        Modifier.weight(1f)
    }.fillMaxWidth().let { modifier ->
        BoxWithConstraints(modifier) {
            val minColumns = if (handset) 2 else 1
            // With n tiles and 12.dp gaps, n * w + (n - 1) * 12 must fit, which is n * (w + 12) <=
            // maxWidth + 12. For example, a 360.dp handset gives 372 / 156 = 2.38, so 2 columns.
            val imageWidth = if (handset) 144.dp else 170.dp
            // As many tiles as fit into the width, but never fewer than the minimum
            val columns = max(minColumns, ((maxWidth + 12.dp) / (imageWidth + 12.dp)).toInt())
            // On handsets the extra bottom padding lets the last row scroll clear of the floating
            // nav inset.
            val bottomPadding = if (handset) LocalFloatingNavInset.current else 0.dp
            LazyVerticalGrid(
                columns = GridCells.Fixed(columns),
                modifier = Modifier.fillMaxSize().testTag("tv:channels"),
                state = listState,
                contentPadding = PaddingValues(
                    start = 4.dp,
                    top = 4.dp,
                    end = 4.dp,
                    bottom = 12.dp + bottomPadding,
                ),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys must be unique within visible. The source prefix is the same for every
                // item, so uniqueness rests on channel.id alone.
                val channelItemKey: (Int, TvChannel) -> Any = { _, channel ->
                    "${source?.id}:${channel.id}"
                }
                itemsIndexed(
                    items = visible,
                    key = channelItemKey,
                ) { index, channel ->
                    FocusTile(
                        "tv:channel:${source?.id}:${channel.id}",
                        Modifier.fillMaxWidth()
                            .then(
                                if (index == 0) {
                                    // Only the tile at index 0 holds firstChannel. After the list
                                    // is filtered, the requester moves to the new first tile.
                                    Modifier.focusRequester(firstChannel)
                                } else {
                                    Modifier
                                },
                            ).focusProperties(
                                FocusPropertiesHandler(
                                    handset,
                                    index,
                                    columns,
                                    groupFocus,
                                    sourceFocus,
                                    searchingDelegate,
                                    groupDelegate,
                                ),
                            ).onPreviewKeyEvent(
                                PreviewKeyHandler(
                                    index,
                                    columns,
                                    queryFocus,
                                    searchingDelegate,
                                ),
                            ),
                        onFocusChanged = FocusedChannelSetter(
                            channel,
                            focusedChannelDelegate,
                        ),
                        onClick = PlayChannel(
                            source,
                            onPlay,
                            channel,
                        ),
                    ) {
                        ChannelTile(channel, handset, model, numbers)
                    }
                }
            }
        }
    }
}
