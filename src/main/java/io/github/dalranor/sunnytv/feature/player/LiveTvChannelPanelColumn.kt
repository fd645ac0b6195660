/*
 * Draws the live TV channel panel: a header, a notice when there are no channels, a narrow
 * scrolling column of groups beside a wider column of the channels in visible, and a footer hint.
 * The single class takes every list state, focus requester, selection state and callback from its
 * caller. It hands them on to a LiveTvGroupItem or LiveTvChannelItem built for each row, so both
 * columns read and write the same groupSelection and initialFlag. It must be invoked inside a
 * BoxWithConstraints, whose maxWidth sets the panel width.
 */
package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText
import io.github.dalranor.sunnytv.source.iptv.TvChannel

import kotlin.collections.IndexedValue

/**
 * Holds no state of its own; every field is passed in, and the two MutableState fields are shared
 * with the item objects it builds.
 */
internal class LiveTvChannelPanelColumn(
    private val channels: List<TvChannel>,
    private val groupState: LazyListState,
    private val groups: List<String>,
    private val groupFocus: Map<String, FocusRequester>,
    private val visible: List<IndexedValue<TvChannel>>,
    private val enterChannels: () -> Unit,
    private val channelState: LazyListState,
    private val entry: IndexedValue<TvChannel>,
    private val current: Int,
    private val onChoose: (Int) -> Unit,
    private val groupSelection: MutableState<String>,
    private val initialFlag: MutableState<Boolean>,
    private val channelFocus: FocusRequester
) {
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // The panel takes 86% of the available width, capped at 480dp: a 400dp box gives 344dp,
        // and a 1000dp box gives 480dp.
        Column(
            modifier = Modifier
                .width(minOf(maxWidth * 0.86f, 480.dp))
                .fillMaxHeight()
                .background(SunnyColors.background.copy(alpha = 0.96f))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                SunnyText("频道列表", color = SunnyColors.text, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                SunnyText("返回关闭", color = SunnyColors.secondary, fontSize = 12.sp)
            }
            // The empty notice only adds a line, and the group and channel columns below are still
            // laid out.
            if (channels.isEmpty()) SunnyText("频道列表暂不可用，请返回电视页刷新。", color = SunnyColors.secondary, fontSize = 14.sp)
            Row(modifier = Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                LazyColumn(modifier = Modifier.width(136.dp), state = groupState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each group row is keyed by its name, so group names must be distinct,
                    // because LazyColumn rejects duplicate keys. A new LiveTvGroupItem is built
                    // for each row and invoked with the item scope and the index.
                    items(groups.size, key = { groups[it] }) { LiveTvGroupItem(groups, groupFocus, visible, enterChannels, groupSelection, initialFlag)(this, it) }
                }
                // The channel list is recreated whenever the selected group changes.
                key(groupSelection.value) {
                    LazyColumn(modifier = Modifier.weight(1f).testTag("live:channel-list"), state = channelState, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Rows are keyed by channel id and indexed into visible, but the choose
                        // callback converts back with channels.indexOf. So onChoose receives a
                        // position in the full channel list, and indexOf gives -1 for a value not
                        // found there.
                        items(visible.size, key = { visible[it].value.id }) { LiveTvChannelItem(visible, entry, channelFocus, groupFocus, current, { onChoose(channels.indexOf(it)) }, groupSelection, initialFlag)(this, it) }
                    }
                }
            }
            // This hint stays at the bottom because the row above takes all remaining height
            // through weight(1f).
            SunnyText("← → 切换分组与频道 · 确认换台 · 菜单打开播放设置", color = SunnyColors.secondary, fontSize = 11.sp)
        }
    }
}
