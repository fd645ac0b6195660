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
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.PortraitArtworkPolicy

// Media card: a focusable tile with artwork, badges and a progress bar,
// followed by the title and subtitle.
@Composable
fun MediaCard(
    item: MediaEntry,
    wide: Boolean = false,
    requestFocus: Boolean = false,
    onFocused: () -> Unit = {},
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit,
    focusKey: String = "media:${item.key}",
    modifier: Modifier = Modifier,
) {
    val model = LocalAppModel.current
    // Without an explicit long-click action the item's action menu is shown.
    val longClickAction = onLongClick ?: { model.showItemActions(item) }
    // Tile height follows from width and aspect ratio: a wide card is 240dp × 9/16 = 135dp tall, a
    // narrow one 132dp × 3/2 = 198dp.
    Column(Modifier.width(if (wide) 240.dp else 132.dp)) {
        // The caller's modifier is chained after the width and aspect ratio, so it acts on the
        // sized tile.
        FocusTile(
            focusKey = focusKey,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(if (wide) 16f / 9f else 2f / 3f)
                .then(modifier),
            requestFocus = requestFocus,
            clipContent = true,
            onFocused = onFocused,
            onLongClick = longClickAction,
            onClick = onClick,
            item = item,
        ) { _ ->
            ArtworkView(
                item,
                if (wide) MediaLogic.wideArtwork(item) else item.primary,
                Modifier.fillMaxSize(),
                requestWidth = if (wide) 640 else 400,
                portraitPolicy = if (wide) null else PortraitArtworkPolicy.poster(item),
                cropEdgeSafe = if (wide) null else true,
            )
            // The gradient is drawn after the artwork and before the badges, so it darkens the
            // artwork toward the bottom but not the badges.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(
                        Brush.verticalGradient(
                            listOf(Color.Transparent, Color.Black.copy(alpha = 0.1f), Color.Black.copy(alpha = 0.5f)),
                        ),
                    ),
            )
            // A rating of zero or less shows no badge.
            if (item.rating > 0) {
                PosterRatingBadge(item.rating, Modifier.align(Alignment.TopStart).padding(8.dp))
            }
            if (item.played) SunnyText("已看", Modifier.align(Alignment.TopEnd).padding(8.dp), SunnyColors.accent, 10.sp)
            // Shown only when both position and duration are positive. The faint full-width track
            // comes first so the accent fill, sized by the progress fraction, draws over it.
            if (item.positionMs > 0 && item.durationMs > 0) {
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().height(3.dp).background(Color.White.copy(.15f)))
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth(MediaLogic.progress(item.positionMs, item.durationMs)).height(3.dp).background(SunnyColors.accent),
                )
            }
        }
        SunnyText(
            item.title,
            Modifier.padding(top = 9.dp),
            SunnyColors.text,
            14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The remaining-minutes suffix appears only on wide cards once playback has started.
        // Narrow cards always show the plain subtitle.
        val subtitle = if (wide && item.positionMs > 0) {
            "${item.subtitle} · 剩余 ${MediaLogic.remainingMinutes(item.positionMs, item.durationMs)} 分钟"
        } else {
            item.subtitle
        }
        SunnyText(
            subtitle,
            Modifier.padding(top = 3.dp),
            SunnyColors.secondary,
            11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
