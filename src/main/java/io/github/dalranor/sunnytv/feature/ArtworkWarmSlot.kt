/*
 * Preloads one artwork image through a source's image loader while holding a permit from a shared
 * semaphore, so the caller controls how many loads run at once. Inside the permit it checks the
 * model flag and looks up the request's source, then builds a Coil request with a fixed size,
 * inexact precision and fill scale. The result is stored under the request's memory key and a disk
 * key from BannerArtworkPolicy.
 */
package io.github.dalranor.sunnytv.feature

import coil.request.ImageRequest
import coil.size.Precision
import coil.size.Scale
import io.github.dalranor.sunnytv.core.model.BannerArtworkPolicy
import io.github.dalranor.sunnytv.core.model.SourceConfig
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.CancellationException

/** Warms the artwork of one request while holding a slot. */
internal class ArtworkWarmSlot(
    private val slots: Semaphore,
    private val configs: List<SourceConfig>,
    private val model: AppModel,
    private val warm: ArtworkWarmRequest,
) {
    suspend operator fun invoke() {
        slots.withPermit {
            // The load goes ahead only when warmHomeArtworkHidden returns true; otherwise the
            // permit is released with nothing loaded.
            if (!model.warmHomeArtworkHidden()) return@withPermit
            // A config whose id matches is still skipped if it is no longer in model.sources.
            val source = configs.firstOrNull {
                it.id == warm.entry.sourceId && it in model.sources
            } ?: return@withPermit
            try {
                model.app.images(source).execute(
                    ImageRequest.Builder(model.app)
                        .data(model.app.media(source).imageUrl(warm.art, warm.serverWidth))
                        .size(warm.width, warm.height)
                        .precision(Precision.INEXACT)
                        .scale(Scale.FILL)
                        .memoryCacheKey(warm.key)
                        .diskCacheKey(BannerArtworkPolicy.encodedCacheKey(source.id, warm.art, warm.serverWidth))
                        .crossfade(false)
                        .build(),
                )
            } catch (error: CancellationException) {
                // Cancellation is passed on.
                throw error
            } catch (_: Exception) {
                Unit // A failed background warmup is ignored.
            }
        }
    }
}
