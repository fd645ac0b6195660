package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.feature.AppModel
import io.github.dalranor.sunnytv.source.iptv.TvChannel
import io.github.dalranor.sunnytv.source.iptv.TvLogoCatalog

/**
 * Tile content for one channel, shaped as a composable BoxScope lambda so it can be passed
 * wherever that lambda is expected; the Boolean is whether the tile has focus.
 */
internal class ChannelTile(
    private val channel: TvChannel,
    private val handset: Boolean,
    private val model: AppModel,
    private val numbers: Map<String, Int>,
) : @Composable BoxScope.(Boolean) -> Unit {

    @Composable
    @Suppress("ktlint:standard:function-naming")
    override fun invoke(
        box: BoxScope,
        focused: Boolean,
    ) {
        val channel = channel
        val handset = handset
        val model = model
        Column(
            Modifier
                .fillMaxWidth()
                .padding(4.dp),
        ) {
            // Keyed on channel, so the plate choice is recomputed only when a different channel is
            // shown.
            val darkPlate = remember(channel) { TvLogoCatalog.prefersDarkPlate(channel) }
            // The same plate colour is given to the logo as contrast and to the number text, so
            // both flip together with the background below.
            val plate = Color(if (darkPlate) 0xFFE5EBF3 else 0xFF465468)
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(
                            color =
                                Color(
                                    if (darkPlate) {
                                        0xFF354153
                                    } else {
                                        0xFFF7F8FA
                                    },
                                ),
                            shape = sunnyShape(10.dp),
                        ),
                contentAlignment = Alignment.TopStart,
            ) {
                TvChannelLogo(
                    channel = channel,
                    images = model.app.tvImages(),
                    modifier = Modifier.fillMaxSize().padding(if (handset) 12.dp else 16.dp),
                    contrast = plate,
                )
                // Channel number shown as three digits, e.g. "007"
                val number = numbers[channel.id].toString().padStart(3, '0')
                SunnyText(
                    number,
                    Modifier.align(Alignment.TopStart).padding(8.dp),
                    color = plate,
                    fontSize = 10.sp,
                )
            }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = if (handset) 6.dp else 10.dp, vertical = if (handset) 8.dp else 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // minLines equal to maxLines gives every title two lines, so tiles stay the same
                // height whether titles are short or long.
                SunnyText(
                    channel.title,
                    Modifier.weight(1f),
                    if (focused) SunnyColors.accent else SunnyColors.text,
                    if (handset) 13.sp else 15.sp,
                    FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    minLines = 2,
                    autoSize = false,
                )
                // Only the focused tile shows the play icon.
                if (focused) {
                    LineIcon("play", SunnyColors.accent, Modifier.size(14.dp))
                }
            }
        }
    }
}
