/*
 * Picks banner orientation from image size and sends home, library and detail artwork lists to the
 * portrait or landscape policy. It also builds banner cache keys by adding version-tagged suffixes
 * or prefixes to ArtworkRequestPolicy keys, so layout, encoded and cropped entries stay apart.
 */
package io.github.dalranor.sunnytv.core.model

object BannerArtworkPolicy {

    fun portrait(
        width: Float,
        height: Float,
        fallback: Boolean,
    ): Boolean = if (width.isFinite() && height.isFinite() && width > 0f && height > 0f) {
        when {
            // Square images keep the caller's fallback, like non-positive or non-finite sizes do;
            // 800×1200 counts as portrait.
            width == height -> fallback
            else -> height > width
        }
    } else {
        fallback
    }

    fun home(item: MediaEntry, portrait: Boolean): List<Artwork> =
        if (portrait) PortraitArtworkPolicy.home(item) else LandscapeArtworkPolicy.home(item)

    fun library(item: MediaEntry, portrait: Boolean, preferCurrentSerialPoster: Boolean = true): List<Artwork> =
        if (portrait) {
            PortraitArtworkPolicy.library(item)
        } else {
            LandscapeArtworkPolicy.library(item, preferCurrentSerialPoster)
        }

    fun detail(item: MediaEntry, initial: MediaEntry, portrait: Boolean): List<Artwork> =
        if (portrait) {
            PortraitArtworkPolicy.detail(item, initial)
        } else {
            LandscapeArtworkPolicy.detail(item, initial)
        }

    fun cacheKey(sourceId: String, art: Artwork, width: Int, portrait: Boolean): String =
        "${ArtworkRequestPolicy.cacheKey(sourceId, art, width, portrait)}:banner-layout-v1:" +
            (if (portrait) "portrait" else "landscape")

    fun encodedCacheKey(sourceId: String, art: Artwork, serverWidth: Int): String =
        "banner-encoded-v1:${ArtworkRequestPolicy.cacheKey(sourceId, art, serverWidth)}"

    /**
     * Builds on cacheKey at the server width, so a 400x600 crop ends in ':crop-v3:400x600' after
     * the layout suffix.
     */
    fun cropCacheKey(sourceId: String, art: Artwork, size: ArtworkRequestPolicy.CropSize, portrait: Boolean): String =
        "${cacheKey(sourceId, art, size.serverWidth, portrait)}:crop-v3:${size.width}x${size.height}"
}
