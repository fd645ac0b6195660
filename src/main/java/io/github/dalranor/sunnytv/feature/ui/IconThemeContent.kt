/*
 * Draws two pieces of the icon theme chooser: a tile for each theme, and a flowing preview of the
 * player's controls. The tile's title reports its measured width through a callback and takes the
 * width it is given as its minimum. A caller that keeps the widest reported value can feed it back
 * to every tile. Selection only recolors the icons and title with the accent color, and
 * comfortable only enlarges padding, icon size and spacing.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.IconThemeSpec
import io.github.dalranor.sunnytv.feature.player.PlayerControl

/**
 * An icon theme's tile: a few gallery icons, then its title and description. The title takes at
 * least [labelWidth] and reports its own width, so all tiles line up on the widest title.
 */
@Composable
fun IconThemeChoiceContent(
    theme: IconThemeSpec,
    comfortable: Boolean,
    selected: Boolean,
    labelWidth: Dp,
    onLabelWidthChanged: (Int) -> Unit,
) {
    Column(Modifier.padding(if (comfortable) 16.dp else 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the first four gallery pairs are drawn, and the second element of each pair is
            // ignored, so every tile shows the same icons whatever theme it stands for.
            iconThemeGallery.take(4).forEach { (icon, _) ->
                LineIcon(icon, if (selected) SunnyColors.accent else SunnyColors.text, Modifier.size(if (comfortable) 26.dp else 22.dp))
            }
        }
        // The reported width is the measured width in pixels, while the minimum arrives in Dp.
        SunnyText(
            theme.title,
            Modifier.widthIn(min = labelWidth).onSizeChanged { onLabelWidthChanged(it.width) },
            if (selected) SunnyColors.accent else SunnyColors.text,
            15.sp,
        )
        SunnyText(theme.description, color = SunnyColors.secondary, fontSize = 11.sp)
    }
}

/** The player's controls as the player draws them (inactive), in the previewed icon theme. */
@Composable
fun PlayerIconThemePreviewContent(comfortable: Boolean, selected: Boolean, onSelect: (Boolean) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(if (comfortable) 12.dp else 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each pair is an icon name and its label. Every control is built inactive, with a click
        // that does nothing.
        listOf(
            "chapters" to "章节", "subtitle" to "字幕", "subtitle-timing" to "字幕同步", "audio" to "音轨",
            "cast" to "演职员", "frame" to "画面比例", "speed" to "播放速度", "quality" to "清晰度",
            "sleep" to "睡眠定时", "info" to "播放信息", "lock" to "锁定", "exit" to "退出播放",
        ).forEach { (icon, label) ->
            PlayerControl(label = label, icon = icon, active = false, onClick = {})
        }
    }
}
