package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext

import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult

import androidx.core.graphics.drawable.toBitmap

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.ArtworkRequestPolicy
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.BannerSeedPolicy
import io.github.dalranor.sunnytv.core.model.MediaEntry

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal val LocalBannerMonet = staticCompositionLocalOf<BannerMonetState?> { null }

/** Returns a recorder for the displayed banner artwork; while active, a Monet seed is derived from it. */
@Composable
fun rememberBannerMonetRecorder(
    entry: MediaEntry?,
    /** When false, the recorder stays inactive; otherwise it follows the page's active state. */
    checkPageActive: Boolean = true,
    /** When non-null, the banner artwork cache key is used instead of the regular artwork cache key. */
    bannerPortrait: Boolean? = null,
): (Artwork, Int) -> Unit {
    val model = LocalAppModel.current
    val sink = LocalBannerMonet.current
    val config = model.sources.firstOrNull { it.id == entry?.sourceId && it.isMediaServer }
    val context = LocalContext.current
    // A new owner identity whenever entry, source or banner mode changes, which also resets the
    // reported artwork below.
    val owner = remember(entry, config, bannerPortrait) { Any() }
    val artwork = remember(owner) { mutableStateOf<Pair<Artwork, Int>?>(null) }
    val pageActive = checkPageActive && LocalPageActive.current
    // Read by the callback and the post-load check, so they see the current active state rather
    // than the value captured at launch.
    val latestActive = rememberUpdatedState(pageActive)
    val bannerModeEnabled = model.settings.monetEnabled &&
        io.github.dalranor.sunnytv.core.model.MonetPolicy.source(model.settings.monetSource) == "banner"
    LaunchedEffect(owner, artwork.value, pageActive, bannerModeEnabled, sink) {
        if (!pageActive || !bannerModeEnabled || sink == null) return@LaunchedEffect
        // Captured before the load so a later tint generation change discards this result.
        val generation = model.app.artworkTints.generation()
        val selected = artwork.value
        val key = if (config != null && selected != null) BannerMonetState.Key(
            config.id,
            backdropSourceIdentity(config),
            selected.first,
            generation,
            bannerPortrait,
        ) else null
        // Claim runs before the early returns, so the owner claims even when the key is null.
        sink.claim(owner, key)
        if (config == null || selected == null || key == null) return@LaunchedEffect
        // A seed for this key is already available.
        if (sink.cached(key) != null) return@LaunchedEffect
        try {
            val tintKey = bannerPortrait?.let { portrait ->
                BannerArtworkPolicy.encodedCacheKey(config.id, selected.first, selected.second)
            } ?: ArtworkRequestPolicy.cacheKey(
                config.id, selected.first, selected.second
            )
            val request = ImageRequest.Builder(context)
                .data(model.app.media(config).imageUrl(selected.first, selected.second))
                .size(64, 64)
                // Pixel analysis needs a software bitmap.
                .allowHardware(false)
                .memoryCacheKey("$tintKey:banner-seed64")
                .diskCacheKey(tintKey)
                .diskCachePolicy(CachePolicy.READ_ONLY)
                .networkCachePolicy(CachePolicy.DISABLED)
                .build()
            val success = model.app.images(config).execute(request) as? SuccessResult ?: return@LaunchedEffect
            val seed = withContext(Dispatchers.Default) {
                // Derive an independent 64px target rather than draw() into the display-sized image.
                val pixels = IntArray(64 * 64)
                success.drawable.toBitmap(64, 64).getPixels(pixels, 0, 64, 0, 0, 64, 64)
                BannerSeedPolicy.seed(pixels)
            } ?: return@LaunchedEffect
            // Re-checked after the suspending load and decode: the page must still be active, the
            // source still configured and the tint generation unchanged, or the seed is dropped.
            if (latestActive.value && config in model.sources &&
                model.app.artworkTints.generation() == generation) sink.apply(owner, key, seed)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            // Seed derivation is best-effort; failures are ignored.
        }
    }
    DisposableEffect(owner, sink) {
        // Invalidates only when the source has been removed from the configured sources.
        onDispose { if (config != null && config !in model.sources) sink?.invalidate(owner) }
    }
    // Reports arriving while the page is inactive are ignored.
    return remember(owner) {
        { displayed, width -> if (latestActive.value) artwork.value = displayed to width }
    }
}
