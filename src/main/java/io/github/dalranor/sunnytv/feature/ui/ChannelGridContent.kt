/*
 * Shows a browsable grid of TV channels, with an optional summary panel above it. The public
 * ChannelGridContent stacks the panel over a viewport, then hands its column scope to the private
 * overload. The private overload works out the column count from the available width and fills a
 * lazy grid with one focus tile per visible channel. Each tile gets focus links, a preview key
 * handler, a focus action and a play action. The searching, group and focused-channel
 * MutableStates are shared with those helpers, so their changes reach the caller's state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
    // weight is an extension on ColumnScope, so the caller's scope is passed in to make the grid
    // take the height left after any panel above it.
    with(columnScope) {
        Modifier.weight(1f)
    }.fillMaxWidth().let { modifier ->
        BoxWithConstraints(modifier) {
            // Handsets get at least two columns even on narrow screens, while other devices may
            // drop to one.
            val minColumns = if (handset) 2 else 1
            val imageWidth = if (handset) 144.dp else 170.dp
            // As many tiles as fit into the width, but never fewer than the minimum
            val columns = max(minColumns, ((maxWidth + 12.dp) / (imageWidth + 12.dp)).toInt())
            // On handsets, the floating navigation inset is added to the bottom padding so the
            // last row can scroll clear of the bar.
            val bottomPadding = if (handset) LocalFloatingNavInset.current else 0.dp
            // n tiles with 12dp gaps need n·(w+12)−12 of width, which gives the column formula
            // above. For example, 700dp on a non-handset is (712)/(182) = 3.9, so 3 columns. On a
            // 320dp handset it is 332/156 = 2.1, so 2 columns.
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
                // Keys join the source id with the channel id, so a change of source gives every
                // item a new identity. LazyVerticalGrid requires keys to be unique, so visible
                // must not hold two channels with the same id.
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
                                    // Only the item at index 0 carries firstChannel, so that
                                    // requester works only while the first tile is composed.
                                    Modifier.focusRequester(firstChannel)
                                } else {
                                    Modifier
                                },
                            ).focusProperties(
                                ChannelFocusLinks(
                                    handset,
                                    index,
                                    columns,
                                    groupFocus,
                                    sourceFocus,
                                    searchingDelegate,
                                    groupDelegate,
                                ),
                            ).onPreviewKeyEvent(
                                SearchUpKeyHandler(
                                    index,
                                    columns,
                                    queryFocus,
                                    searchingDelegate,
                                ),
                            ),
                        onFocused = FocusChannelAction(
                            channel,
                            focusedChannelDelegate,
                        ),
                        onClick = PlayChannelAction(
                            source,
                            onPlay,
                            channel,
                        ),
                    ) {
                        // ChannelTile returns a content function, which is called at once with the
                        // receiver and argument that FocusTile gives its content block.
                        ChannelTile(channel, handset, model, numbers)(this, it)
                    }
                }
            }
        }
    }
}

/**
 * Public entry point that receives the caller's shared states under plain names. It passes them on
 * as the delegates the private overload wires into each tile.
 */
@Composable
internal fun ChannelGridContent(
    handset: Boolean,
    searching: MutableState<Boolean>,
    highlighted: TvChannel?,
    numbers: Map<String, Int>,
    listState: LazyGridState,
    visible: List<TvChannel>,
    source: SourceConfig?,
    groupFocus: Map<String, FocusRequester>,
    group: MutableState<String>,
    focusedChannel: MutableState<String>,
    onPlay: (MediaEntry, Boolean) -> Unit,
    model: AppModel,
    firstChannel: FocusRequester,
    sourceFocus: FocusRequester,
    queryFocus: FocusRequester,
    modifier: Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The summary panel appears only on non-handset layouts and is hidden while searching,
        // which gives the grid the full height.
        if (!handset && !searching.value) {
            Row(Modifier.fillMaxWidth().testTag("tv:remote-summary").sunnyPanel(18.dp).padding(18.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                // When no channel is highlighted, placeholder texts and the placeholder flag are
                // used. Otherwise the subtitle shows the channel's number padded to three digits,
                // so 7 becomes "007", followed by its group.
                LineIcon("tv", SunnyColors.accent, Modifier.size(40.dp)); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { SunnyText(highlighted?.title ?: "选择一个频道", fontSize = 24.sp, color = SunnyColors.text, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, placeholder = highlighted == null); SunnyText(highlighted?.let { "${numbers[it.id]?.toString()?.padStart(3, '0')}  ·  ${it.group}" } ?: "按方向键浏览，确认进入全屏直播", fontSize = 12.sp, color = SunnyColors.secondary) }; SunnyText("确认播放  →", fontSize = 13.sp, color = SunnyColors.accent)
            }
        }
        StableVerticalViewport({ false }, 0.dp) {
            // columnScope is taken from the enclosing scope here, and the grid's weight(1f) is
            // resolved against it.
            ChannelGridContent(
                handset = handset, listState = listState, visible = visible, source = source, searchingDelegate = searching,
                firstChannel = firstChannel, sourceFocus = sourceFocus, queryFocus = queryFocus, groupFocus = groupFocus, groupDelegate = group, focusedChannelDelegate = focusedChannel, onPlay = onPlay, model = model, numbers = numbers,
                columnScope = this,
            )
        }
    }
}
