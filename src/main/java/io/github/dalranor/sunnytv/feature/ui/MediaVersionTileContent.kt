/*
 * Renders the body of one media-version tile as a vertically centred column of up to three text
 * rows. The rows are the name, then either a format badge strip or a plain detail line, then size
 * and bitrate. Rows with nothing to show are left out rather than drawn empty.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.MediaVersion
import io.github.dalranor.sunnytv.core.model.mediaFileSize

internal class MediaVersionTileContent(
    private val version: MediaVersion,
    private val formats: List<MediaFormatBadge>,
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
        focused: Boolean,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 112.dp)
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
        ) {
            // A blank name falls back to a fixed label and is flagged as a placeholder.
            SunnyText(
                version.name.ifBlank { "媒体版本" },
                color = SunnyColors.text,
                fontSize = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                placeholder = version.name.isBlank(),
            )
            // Known format badges win, and the plain detail line is built only when there are
            // none.
            if (formats.isNotEmpty()) {
                MediaFormatStrip(
                    badges = formats,
                    id = "version-formats:${version.id}",
                    singleRow = true,
                )
            } else {
                // Missing parts become null and are dropped. For example, width 1920, height 1080,
                // a blank range and container "mkv" give "1920×1080 · MKV". Only width is checked,
                // so height is shown as stored.
                listOfNotNull(
                    version.width.takeIf { it > 0 }?.let { width -> "${width}×${version.height}" },
                    version.range.takeIf(String::isNotBlank),
                    version.container.uppercase().takeIf(String::isNotBlank),
                ).takeIf(List<String?>::isNotEmpty)?.let { details ->
                    SunnyText(details.joinToString(" · "), color = SunnyColors.text, fontSize = 12.sp)
                }
            }
            listOfNotNull(
                mediaFileSize(version.size),
                version.bitrate.takeIf { it > 0 }?.let { bitrate -> "%.1f Mbps".format(bitrate / 1_000_000.0) },
            )
                .takeIf(List<String>::isNotEmpty)
                ?.let { metadata ->
                    SunnyText(metadata.joinToString(" · "), color = SunnyColors.secondary, fontSize = 12.sp)
                }
        }
    }
}
