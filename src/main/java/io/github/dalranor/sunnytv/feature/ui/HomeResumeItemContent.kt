/*
 * Draws one card of a home resume row in a lazy list. The item at the given index is shown as a
 * focusable 16:9 tile with wide artwork, a darkening gradient and, when a duration is known, a
 * progress bar, followed by a title and a subtitle line. A click calls onPlay with the entry and
 * false, and a long click asks the model for the entry's actions.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.feature.AppModel

internal class HomeResumeItemContent(
    private val items: List<Any?>,
    private val cardWidth: Dp,
    private val model: AppModel,
    private val onPlay: (MediaEntry, Boolean) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item at an index this is called with must be a MediaEntry, or the cast throws
        // ClassCastException.
        val entry = items[index] as MediaEntry
        Column(Modifier.width(cardWidth)) {
            // The tile id is the row prefix plus entry.key.
            FocusTile(
                "home-resume:${entry.key}",
                Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                onLongClick = { model.showItemActions(entry) },
                onClick = { onPlay(entry, false) },
            ) { _ ->
                ArtworkView(entry, MediaLogic.wideArtwork(entry), Modifier.fillMaxSize(), 640)
                // This is drawn after the artwork, so it sits on top of it, fading from clear at
                // the top to 28% black at the bottom behind the progress bar.
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.28f)),
                        ),
                    ),
                )
                // Entries with a zero or negative duration show no bar at all.
                if (entry.durationMs > 0) {
                    // Progress track, then the watched part on top of it
                    Box(
                        Modifier.align(Alignment.BottomStart).fillMaxWidth()
                            .height(3.dp).background(Color.White.copy(alpha = 0.22f)),
                    )
                    // The progress value is used as a fraction of the card width: if it returns
                    // 0.25, the accent bar covers a quarter of the track.
                    Box(
                        Modifier.align(Alignment.BottomStart)
                            .fillMaxWidth(MediaLogic.progress(entry.positionMs, entry.durationMs))
                            .height(3.dp).background(SunnyColors.accent),
                    )
                }
            }
            // The title sits 9dp below the tile and is cut to one ellipsized line, so long titles
            // do not change the card height.
            SunnyText(
                entry.title,
                modifier = Modifier.padding(top = 9.dp),
                color = SunnyColors.text,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // The subtitle sits directly under the title, smaller and in the secondary colour.
            SunnyText(
                entry.subtitle,
                color = SunnyColors.secondary,
                fontSize = 11.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
