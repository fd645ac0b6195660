/*
 * Decides whether banner artwork should be laid out as portrait, and renders a banner through
 * ArtworkView in strict mode. The portrait result from bannerViewportPortrait is meant to be
 * passed into BannerArtworkView, which keys its content on that value.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalWindowInfo
import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry

/** Portrait override for banners; when null the portrait decision is computed from the window. */
val LocalBannerPortrait = staticCompositionLocalOf<Boolean?> { null }

/** True inside a [BannerArtworkView]. */
val LocalStrictBannerArtwork = staticCompositionLocalOf { false }

@Composable
fun bannerViewportPortrait(portraitOverride: Boolean? = null): Boolean {
    // Unless LocalHandset or LocalTouchFirst is true, this returns landscape and ignores both the
    // portraitOverride parameter and LocalBannerPortrait.
    if (!LocalHandset.current && !LocalTouchFirst.current) return false
    val configuration = LocalConfiguration.current
    val windowSize = LocalWindowInfo.current.containerSize
    // A non-null LocalBannerPortrait wins outright. Otherwise the policy gets the window's
    // container size, with a fallback taken from portraitOverride or, when that is null, the
    // configuration orientation.
    return LocalBannerPortrait.current ?: BannerArtworkPolicy.portrait(
        width = windowSize.width.toFloat(),
        height = windowSize.height.toFloat(),
        fallback = portraitOverride ?: (configuration.orientation == Configuration.ORIENTATION_PORTRAIT),
    )
}

/** A strict banner keyed by its current orientation, so its state is recreated when the orientation changes. */
@Composable
fun BannerArtworkView(
    item: MediaEntry, candidates: List<Artwork>, portrait: Boolean, modifier: Modifier = Modifier,
    widthPx: Int = 1920, background: Boolean = false, alignment: Alignment = Alignment.Center,
    onArtworkLoaded: ((Artwork, Int) -> Unit)? = null,
) {
    CompositionLocalProvider(LocalStrictBannerArtwork provides true) {
        key(portrait) {
            // The first candidate is also passed as the primary artwork, so an empty list gives
            // null. The background flag maps to plain, and portrait maps to direction.
            ArtworkView(
                item, candidates.firstOrNull(), modifier, widthPx,
                alignment = alignment, candidates = candidates, plain = background,
                direction = portrait, onSelect = onArtworkLoaded,
            )
        }
    }
}
