/*
 * Draws one poster-wall tile: a focusable artwork area whose shape follows the display mode, with
 * the title and subtitle below it, or a dimmed placeholder when there is no entry. PosterWallCard
 * wraps PosterWallSlot for an entry that is already present. An empty slot asks its caller for
 * content when it is composed and again when it is clicked.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import io.github.dalranor.sunnytv.core.model.PortraitArtworkPolicy

@Composable
fun PosterWallCard(item: MediaEntry, mode: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The focus id is "grid:" followed by the entry key, and onNeedContent can be a no-op because
    // the entry passed here is never null.
    PosterWallSlot(item, mode, modifier, "grid:${item.key}", onNeedContent = {}, onClick = { onClick() })
}

@Composable
fun PosterWallSlot(item: MediaEntry?, mode: String, modifier: Modifier = Modifier, focusId: String, index: Int = 0, onNeedContent: () -> Unit, onClick: (MediaEntry) -> Unit) {
    // Keyed on item, focusId and index, so the content request is made again whenever an empty
    // slot is recomposed with a different focus id or index.
    LaunchedEffect(item, focusId, index) {
        if (item == null) {
            onNeedContent()
        }
    }

    val model = LocalAppModel.current
    // 横版按 16:9，Banner 按 3.6:1，其余为 2:3 竖版
    val ratio = if (mode == "Thumb") 16f / 9f else if (mode == "Banner") 3.6f else 2f / 3f

    Column {
        FocusTile(
            id = focusId,
            modifier = modifier.fillMaxWidth().aspectRatio(ratio),
            onLongClick = if (item == null) null else ({ model.showItemActions(item) }),
            onClick = { if (item == null) onNeedContent() else onClick(item) },
            sharedMedia = item
        ) {
            if (item != null) {
                ArtworkView(
                    item = item,
                    artwork = if (mode == "Thumb") {
                        MediaLogic.wideArtwork(item)
                    } else if (mode == "Banner") {
                        MediaLogic.bannerArtwork(item)
                    } else {
                        item.primary
                    },
                    modifier = Modifier.fillMaxSize(),
                    requestWidth = if (mode == "Poster") 400 else 720,
                    candidates = if (mode == "Poster") {
                        PortraitArtworkPolicy.poster(item)
                    } else null,
                    // 竖版不套横版 fallback 链
                    direction = if (mode == "Poster") true else null,
                )
            } else {
                Box(Modifier.fillMaxSize().background(SunnyColors.surfaceRaised.copy(alpha = 0.3f)))
            }
        }
        if (item != null) {
            SunnyText(item.title, Modifier.padding(top = 8.dp), SunnyColors.text, 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            SunnyText(item.subtitle, color = SunnyColors.secondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        } else {
            // Reserves vertical space in place of the title and subtitle rows that an empty slot
            // does not draw.
            Spacer(Modifier.height(37.dp))
        }
    }
}
