/*
 * Renders a playback hint: direct play is preferred, there is no automatic server transcoding, the
 * left and right keys seek, and audio tracks and subtitles are chosen in the player panel.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object Media3Hint {
@Composable
    operator fun invoke(item: LazyItemScope) {
        SunnyText(
            text = "Media3 · 原画直放优先\n首版不自动申请服务端转码；不能解码时明确提示。\n左右方向键快进/快退；音轨与字幕在播放面板中选择。",
            color = SunnyColors.secondary,
            fontSize = 14.sp,
            lineHeight = 24.sp,
        )
    }
}
