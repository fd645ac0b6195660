package io.github.dalranor.sunnytv.feature.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.ui.SunnyColors
import io.github.dalranor.sunnytv.feature.ui.SunnyText
import io.github.dalranor.sunnytv.source.iptv.TvChannel

// The pieces of the channel and group rows of the live TV channel list.

/** Left from a channel row goes back to the row of the group being shown. */
internal fun LiveTvGroupFocusProperties(
    groupFocus: Map<String, FocusRequester>,
    groupDelegate: MutableState<String>,
): FocusProperties.() -> Unit = {
    groupFocus[groupDelegate.value]?.let { left = it }
}

/** The first focus on the entry row ends its claim on the initial focus. */
internal fun LiveTvChannelInitialReset(initialDelegate: MutableState<Boolean>): () -> Unit = {
    initialDelegate.value = false
}

internal fun LiveTvChannelSelect(onChoose: (TvChannel) -> Unit, entry: IndexedValue<TvChannel>): () -> Unit = {
    onChoose(entry.value)
}

/** The channel's list number (three digits, one-based) and its name; the playing one in accent. */
internal fun LiveTvChannelRowContent(
    entry: IndexedValue<TvChannel>,
    channel: TvChannel,
    current: Int,
): @Composable () -> Unit = {
    Row(
        Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SunnyText((entry.index + 1).toString().padStart(3, '0'), color = SunnyColors.accent, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        SunnyText(
            channel.title,
            color = if (entry.index == current) SunnyColors.accent else SunnyColors.text,
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Right from a group row enters its channels, when it has any. */
internal fun LiveTvGroupKeyHandler(
    visible: List<IndexedValue<TvChannel>>,
    enterChannels: () -> Unit,
): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionRight && visible.isNotEmpty()) {
        enterChannels()
        true
    } else {
        false
    }
}

/** Focusing a group shows its channels. */
internal fun LiveTvGroupSelect(
    group: String,
    initialDelegate: MutableState<Boolean>,
    groupDelegate: MutableState<String>,
): () -> Unit = {
    if (groupDelegate.value != group) {
        groupDelegate.value = group
        initialDelegate.value = true
    }
}

/** Choosing a group shows its channels and moves into them. */
internal fun LiveTvGroupEnter(
    group: String,
    enterChannels: () -> Unit,
    initialDelegate: MutableState<Boolean>,
    groupDelegate: MutableState<String>,
): () -> Unit = {
    groupDelegate.value = group
    initialDelegate.value = true
    enterChannels()
}

internal fun LiveTvGroupRowContent(group: String): @Composable () -> Unit = {
    SunnyText(
        group.ifBlank { "全部" },
        modifier = Modifier.padding(12.dp),
        color = SunnyColors.text,
        fontSize = 16.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}
