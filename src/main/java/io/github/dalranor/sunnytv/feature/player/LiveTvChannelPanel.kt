/*
 * Shows a live TV guide in a transparent full-screen dialog, plus a focus-aware row and a channel
 * info banner. The panel finds the playing channel by matching currentUrl and keeps the selected
 * group in state. It filters the channel list by that group, so moving focus onto a group row
 * refilters the channels at once. Clicking a group scrolls the channel column and moves focus into
 * it. LiveGuideRow requests its own focus after layout when flagged initial, which is how the
 * current channel is focused when the dialog opens.
 */
package io.github.dalranor.sunnytv.feature.player

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.window.DialogWindowProvider
import io.github.dalranor.sunnytv.feature.ui.LocalIconFocus
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText
import io.github.dalranor.sunnytv.feature.ui.sunnyShape
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import kotlinx.coroutines.launch

@Composable
fun LiveTvChannelPanel(
    channels: List<TvChannel>,
    currentUrl: String,
    onChoose: (Int) -> Unit,
    onDismiss: () -> Unit,
    onSettings: () -> Unit,
) {
    // If no channel has currentUrl, indexOfFirst returns -1 and this clamps it to 0, so the first
    // channel is treated as current.
    val current = channels.indexOfFirst { it.url == currentUrl }.coerceAtLeast(0)
    // Remembered without keys, so the starting group is fixed for this composable's lifetime even
    // if channels change; a blank value means all channels.
    val groupName = remember { mutableStateOf(channels.getOrNull(current)?.group.orEmpty()) }
    // The blank entry stands for all channels and always comes first; distinct keeps first-seen
    // order, so groups A, B, A give "", "A", "B".
    val categories = remember(channels) { listOf("") + channels.map { it.group }.distinct() }
    val active = groupName.value
    // withIndex keeps each channel's position in the full list, so onChoose and the number label
    // use full-list indices rather than filtered positions.
    val listed = remember(channels, active) {
        channels.withIndex().filter { active.isBlank() || it.value.group == active }
    }
    // rememberLazyListState uses this index only on first composition; later group changes do not
    // scroll this column.
    val groupsState = rememberLazyListState(categories.indexOf(active).coerceAtLeast(0))
    val groupFocus = remember(categories) { categories.associateWith { FocusRequester() } }
    val channelFocus = remember { FocusRequester() }
    // Stays true until any channel row gains focus, so the automatic focus request fires only for
    // the first entry row and not after later filter changes.
    val channelEntry = remember { mutableStateOf(true) }
    // When the playing channel is outside the active group, the first listed channel becomes the
    // focus target; on an empty list this is null.
    val currentEntry = listed.firstOrNull { it.index == current } ?: listed.firstOrNull()
    // Position inside the filtered list, for example full index 7 sitting fifth in the filter
    // gives 4; a null entry matches nothing and clamps to 0.
    val currentPosition = listed.indexOfFirst { it.index == currentEntry?.index }.coerceAtLeast(0)
    // Leaves two rows above the target in view: position 4 scrolls to item 2, while positions 0 to
    // 2 all scroll to 0.
    val channelsState = rememberLazyListState((currentPosition - 2).coerceAtLeast(0))
    val scope = rememberCoroutineScope()
    // Keyed on currentPosition so the lambda scrolls to the position for the active filter instead
    // of a stale one.
    val moveToChannels: () -> Unit = remember(scope, channelsState, currentPosition) {
        {
            scope.launch {
                channelsState.scrollToItem((currentPosition - 2).coerceAtLeast(0))
                // Focus is requested after the scroll so the row holding channelFocus is composed
                // when it is asked for focus.
                channelFocus.requestFocus()
            }
        }
    }
    // Restarts on every group change, because the filtered list has new content and the old scroll
    // offset no longer fits.
    LaunchedEffect(active) { channelsState.scrollToItem((currentPosition - 2).coerceAtLeast(0)) }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        val view = LocalView.current
        // SideEffect runs after each successful composition, clearing the dialog's default dimming
        // so the video behind stays fully visible.
        SideEffect {
            (view.parent as? DialogWindowProvider)?.window?.apply {
                clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                setDimAmount(0f)
            }
        }
        // BoxWithConstraints supplies maxWidth, which the panel uses to take half the screen
        // width.
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.12f))
                .testTag("live:guide")
                .onPreviewKeyEvent { event ->
                    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // onPreviewKeyEvent sees keys before focused children do; returning true
                    // consumes Back and Menu key-downs, and every other key passes on.
                    when (event.key) {
                        Key.Back -> {
                            onDismiss()
                            true
                        }
                        Key.Menu -> {
                            onSettings()
                            true
                        }
                        else -> false
                    }
                },
        ) {
            Row(
                Modifier
                    .fillMaxHeight()
                    .width(maxWidth * 0.5f)
                    .background(SunnyColors.background.copy(alpha = 0.92f))
                    .padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The weights 2 and 3 split the panel's width 40/60 between groups and channels.
                LazyColumn(
                    state = groupsState,
                    modifier = Modifier.weight(2f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each row's FocusRequester comes from groupFocus, which is built from the
                    // same categories list, so getValue finds every name.
                    items(categories) { name ->
                        LiveGuideRow(
                            tag = "live:group:$name",
                            modifier = Modifier.focusRequester(groupFocus.getValue(name)),
                            selected = name == groupName.value,
                            onFocus = { groupName.value = name },
                            onClick = moveToChannels,
                        ) {
                            // The blank category is shown with a fixed label instead of an empty
                            // row.
                            SunnyText(
                                name.ifBlank { "全部" },
                                modifier = Modifier.padding(12.dp),
                                color = SunnyColors.text,
                                fontSize = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                LazyColumn(
                    state = channelsState,
                    modifier = Modifier.weight(3f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keying rows by full-list index keeps each row's remembered state attached to
                    // its channel across filter changes.
                    items(listed, key = { it.index }) { entry ->
                        val isEntry = entry.index == currentEntry?.index
                        LiveGuideRow(
                            tag = "live:channel:${entry.index}",
                            modifier = if (isEntry) Modifier.focusRequester(channelFocus) else Modifier,
                            selected = entry.index == current,
                            initial = isEntry && channelEntry.value,
                            onFocus = { channelEntry.value = false },
                            onClick = { onChoose(entry.index) },
                        ) {
                            Row(
                                Modifier.padding(12.dp),
                                horizontalArrangement = Arrangement.spacedBy(12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Numbers are 1-based and padded to three digits, so index 4 shows
                                // as 005; values above 999 show unpadded.
                                SunnyText(
                                    (entry.index + 1).toString().padStart(3, '0'),
                                    color = SunnyColors.accent,
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                SunnyText(
                                    entry.value.title,
                                    color = SunnyColors.text,
                                    fontSize = 16.sp,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun LiveGuideRow(
    tag: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    initial: Boolean = false,
    onFocus: () -> Unit = {},
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    // This requester is separate from any requester passed in through modifier; both are attached
    // to the same Box.
    val requester = remember { FocusRequester() }
    val focused = remember { mutableStateOf(false) }
    // Set on first layout, which restarts the LaunchedEffect below so a row flagged initial gets
    // focus once it is placed.
    val placed = remember { mutableStateOf(false) }
    val shape = sunnyShape(12.dp)
    // Focus can only be requested once the row has been laid out.
    LaunchedEffect(initial, placed.value) { if (initial && placed.value) requester.requestFocus() }
    Box(
        modifier
            .fillMaxWidth()
            .testTag(tag)
            .onGloballyPositioned { placed.value = true }
            .focusRequester(requester)
            .onFocusChanged {
                // The focus flag drives the background, the border and LocalIconFocus for the
                // content.
                focused.value = it.isFocused
                if (it.isFocused) onFocus()
            }
            .background(
                when {
                    // Focus wins over selection, so a focused playing channel shows the raised
                    // colour, not the accent tint.
                    focused.value -> SunnyColors.surfaceRaised
                    selected -> SunnyColors.accent.copy(alpha = 0.12f)
                    else -> Color.Transparent
                },
                shape,
            )
            .then(if (focused.value) Modifier.border(2.dp, SunnyColors.accent, shape) else Modifier)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart,
    ) {
        // Content such as icons reads focus through LocalIconFocus instead of taking a parameter.
        CompositionLocalProvider(LocalIconFocus provides focused.value) { content() }
    }
}

@Composable
fun LiveTvInfo(title: String, group: String, number: Int, digits: String, modifier: Modifier = Modifier) {
    // Typed digits take priority over the channel number, so a partly entered number shows as
    // typed; 12 otherwise shows as 012, and a number of zero or below shows TV.
    val displayedNumber = when {
        digits.isNotEmpty() -> digits
        number > 0 -> number.toString().padStart(3, '0')
        else -> "TV"
    }
    Row(
        modifier
            .testTag("live:info")
            .background(SunnyColors.background.copy(alpha = 0.92f), sunnyShape(16.dp))
            .padding(22.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SunnyText(displayedNumber, color = SunnyColors.accent, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
            SunnyText(title, color = SunnyColors.text, fontSize = 24.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // While digits are being entered, the second line shows an entry hint; otherwise it
            // shows the group followed by the key hints.
            SunnyText(
                if (digits.isNotEmpty()) "输入列表编号后按确认，或稍候自动换台" else "$group  ·  ↑ ↓ 换台 / 确认选台 / 菜单设置",
                color = SunnyColors.secondary,
                fontSize = 12.sp,
            )
        }
    }
}
