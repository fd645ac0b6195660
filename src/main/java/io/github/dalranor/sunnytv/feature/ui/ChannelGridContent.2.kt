package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.source.iptv.TvChannel

/**
 * Summary panel above the channel grid. The outer modifier goes on this Column, and the grid body
 * gets a plain Modifier.
 */
@Composable
private fun ChannelGridContent(
    handset: Boolean,
    searching: MutableState<Boolean>,
    highlighted: TvChannel?,
    numbers: Map<String, Int>,
    listState: LazyGridState,
    visible: List<TvChannel>,
    source: SourceConfig,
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
        // The summary only appears on non-handset layouts, and is hidden while searching.
        if (!handset && !searching.value) {
            Row(sunnyPanel(Modifier.fillMaxWidth().testTag("tv:remote-summary"), 18.dp).padding(18.dp), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.CenterVertically) {
                // The channel number is padded to three digits, so 7 shows as "007"; padStart
                // never truncates, so 1234 stays "1234". Placeholder styling applies only while no
                // channel is highlighted.
                LineIcon("tv", SunnyColors.accent, Modifier.size(40.dp)); Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) { SunnyText(highlighted?.title ?: "选择一个频道", fontSize = 24.sp, color = SunnyColors.text, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1, placeholder = highlighted == null); SunnyText(highlighted?.let { "${numbers[it.id]?.toString()?.padStart(3, '0')}  ·  ${it.group}" } ?: "按方向键浏览，确认进入全屏直播", fontSize = 12.sp, color = SunnyColors.secondary) }; SunnyText("确认播放  →", fontSize = 13.sp, color = SunnyColors.accent)
            }
        }
        StableVerticalViewport({ false }, 0.dp) {
            ChannelGridBody(
                handset, listState, visible, source, searching,
                firstChannel, sourceFocus, queryFocus, groupFocus, group, focusedChannel, onPlay, model, numbers,
                Modifier,
            )
        }
    }
}
