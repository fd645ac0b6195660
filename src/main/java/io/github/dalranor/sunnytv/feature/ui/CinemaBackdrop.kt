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
import androidx.compose.ui.platform.testTag
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry

/**
 * The full-page banner behind the home and library pages: the entry's library banner artwork
 * (cross-faded when the entry changes) under the background mask, whose bottom band rises with
 * [scrollFraction]. [seas] prefers the current season's poster for series, as Emby serves it.
 * The shown artwork is recorded as the recent backdrop and for the banner Monet colours.
 */
@Composable
fun CinemaBackdrop(
    hero: MediaEntry,
    modifier: Modifier = Modifier,
    seas: Boolean = true,
    scrollFraction: () -> Float = { 0f },
) {
    val settings = LocalAppModel.current.settings
    val tokens = LocalMotion.current
    val portrait = bannerViewportPortrait()
    Box(
        modifier.fillMaxSize().clipToBounds().captureButtonSceneBackdrop().background(SunnyColors.background).testTag("backdrop:cinema"),
        contentAlignment = Alignment.TopStart,
    ) {
        if (!settings.backdropEnabled) return@Box
        Crossfade(targetState = hero, modifier = Modifier.fillMaxSize(), animationSpec = tokens.fade(400), label = "cinema-backdrop") { current ->
            val record = rememberRecentBackdropRecorder(current, current == hero)
            val monet = rememberBannerMonetRecorder(current, current == hero, portrait)
            val capture = remember(record, monet) {
                { artwork: Artwork, pixel: Int ->
                    record(artwork)
                    monet(artwork, pixel)
                }
            }
            BannerArtworkView(
                current,
                BannerArtworkPolicy.library(current, portrait, seas),
                portrait,
                Modifier.fillMaxSize(),
                1_920,
                true,
                if (portrait) Alignment.TopCenter else Alignment.Center,
                capture,
            )
        }
        BackgroundMask(settings, collapse = scrollFraction)
    }
}
