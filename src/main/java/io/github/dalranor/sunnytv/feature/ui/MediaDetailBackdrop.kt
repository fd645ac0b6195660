/*
 * Draws the full-screen hero artwork behind a media detail screen. It picks banner candidates for
 * the entry, crossfades between entries, can lift and enlarge the image as the page scrolls, and
 * lays a background mask on top. Each crossfade child passes the artwork it shows to both the
 * recent-backdrop recorder and the Monet recorder, through one combined callback handed to
 * BannerArtworkView.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry

/**
 * scrollFraction is a lambda read inside graphicsLayer, so scrolling updates only the layer and
 * does not recompose; z is used only to choose the portrait viewport.
 */
@Composable
fun MediaDetailBackdrop(item: MediaEntry, initial: MediaEntry, z: Boolean, scrollFraction: () -> Float) {
    val settings = LocalAppModel.current.settings
    val tokens = LocalMotion.current
    Box(
        Modifier.fillMaxSize().clipToBounds().captureButtonSceneBackdrop()
            .background(SunnyColors.background), contentAlignment = Alignment.TopStart) {
        val portrait = bannerViewportPortrait(z)
        // Candidates depend on the initial entry and the orientation as well as on the entry
        // shown.
        fun candidates(media: MediaEntry) = BannerArtworkPolicy.detail(media, initial, portrait)
        // With no candidates, nothing covers the background colour, and the Monet recorder is
        // called with null instead of an entry.
        if (candidates(item).isEmpty()) {
            rememberBannerMonetRecorder(
                null,
            )
        } else {
            Crossfade(
                targetState = item,
                modifier = Modifier
                    .fillMaxSize()
                    .then(
                        if (settings.heroBackdropFollowsScroll) Modifier.graphicsLayer {
                            // Progress is capped at .16 to match the 1.16 scale from the top edge:
                            // at 1080px height the image grows to 1252.8px and moves up at most
                            // 172.8px, so its bottom still reaches 1080.
                            val progress = scrollFraction().coerceAtMost(.16f)
                            scaleX = 1.16f
                            scaleY = 1.16f
                            translationY = -progress * size.height
                            transformOrigin = TransformOrigin(.5f, 0f)
                        } else Modifier
                    ),
                animationSpec = tokens.fade(400),
                label = "detail-backdrop",
            ) { current ->
                val record = rememberRecentBackdropRecorder(
                    current,
                    current == item,
                )
                // Only the entry being faded in passes true; the outgoing entry stays composed
                // until the fade ends.
                val monet = rememberBannerMonetRecorder(
                    current,
                    current == item,
                    portrait,
                )
                val currentCandidates = candidates(current)
                // Keyed on both recorders, so BannerArtworkView gets the same callback until one
                // of them changes.
                val captureMonet = remember(record, monet) {
                    { artwork: Artwork, pixel: Int ->
                        record(artwork)
                        monet(artwork, pixel)
                    }
                }
                BannerArtworkView(
                    current,
                    currentCandidates,
                    portrait,
                    Modifier.fillMaxSize(),
                    1_920,
                    true,
                    if (portrait) Alignment.TopCenter else Alignment.Center,
                    captureMonet,
                )
            }
            // Drawn above the crossfade and driven by the same scroll lambda; bottomGuard spans
            // 0.20 to 0.92 of the height.
            BackgroundMask(settings, collapse = scrollFraction, bottomGuard = .20f..92f / 100f)
        }
    }
}
