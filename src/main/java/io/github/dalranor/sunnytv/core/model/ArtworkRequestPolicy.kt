/*
 * Sizes artwork requests and decides when a decoded image needs a larger download. bannerCropSize
 * turns legacy, slot and ratio inputs into a capped crop, and bannerQualityRatio reruns it with
 * the decoded image's ratio and compares server widths. width, height and cacheKey serve plain
 * requests, with the key carrying the width.
 */
package io.github.dalranor.sunnytv.core.model

import kotlin.math.ceil
import kotlin.math.min
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

/**
 * 海报与横向剧情图的请求尺寸算法。
 */
object ArtworkRequestPolicy {
    data class CropSize(val width: Int, val height: Int, val serverWidth: Int)

    fun bannerCropSize(
        legacyWidth: Int,
        slotWidth: Int,
        slotHeight: Int,
        portrait: Boolean,
        lean: Boolean,
        aspectRatio: Float? = null,
        allowOpposite: Boolean = false,
    ): CropSize {
        /**
         * A supplied ratio is used only if it is finite, positive and on the requested side of 1
         * (unless allowOpposite), and is then clamped to 0.1..10; otherwise 2:3 or 16:9 is used.
         */
        val expectedRatio = (aspectRatio?.takeIf {
            it.isFinite() && it > 0f && (allowOpposite || (it < 1f) == portrait)
        }?.coerceIn(0.1f, 10f) ?: if (portrait) 2f / 3f else 16f / 9f)
        val baseWidth = maxOf(legacyWidth, slotWidth, 64)
        /**
         * The height derived from legacyWidth always uses the default ratio, not expectedRatio.
         */
        val baseHeight = maxOf((legacyWidth / if (portrait) 2f / 3f else 16f / 9f).toInt(), slotHeight, 64)
        /**
         * This is the larger of the base width and the width implied by the base height. For
         * example, a lean, landscape 1920x1080 slot gives 1920, scale 1280/1920, a 1280x720 crop
         * and serverWidth 1280.
         */
        val baseLongEdge = maxOf(baseWidth.toFloat(), baseHeight * expectedRatio)
        // 长边不超过上限，宽高按同一比例缩放；serverWidth 取缩放后的长边。
        val cap = if (lean) 1_280f else 3_840f
        val scale = (cap / baseLongEdge).coerceAtMost(1f)
        val width = (baseWidth * scale).toInt().coerceAtLeast(1)
        val height = (baseHeight * scale).toInt().coerceAtLeast(1)
        return CropSize(width, height, ceil(baseLongEdge.coerceAtMost(cap).toDouble()).toInt())
    }

    /** 只有现有图尺寸确实不足才升级；相同或更小的 crop 不触发重复下载。 */
    fun bannerQualityRatio(
        current: CropSize,
        legacyWidth: Int,
        slotWidth: Int,
        slotHeight: Int,
        portrait: Boolean,
        lean: Boolean,
        decodedWidth: Int,
        decodedHeight: Int,
        isSampled: Boolean,
        allowOpposite: Boolean = false,
    ): Float? {
        // Returns the decoded ratio when a bigger download is worthwhile, else null; zero,
        // negative or wrong-direction sizes never upgrade.
        if (decodedWidth <= 0 || decodedHeight <= 0 ||
            (!allowOpposite && !ArtworkDirectionPolicy.accepts(decodedWidth, decodedHeight, portrait))
        ) {
            return null
        }
        // 非采样解码时，解码宽度必须与当前请求的服务端宽度一致。
        if (!isSampled && decodedWidth != current.serverWidth) return null
        val ratio = decodedWidth.toFloat() / decodedHeight
        val target = bannerCropSize(legacyWidth, slotWidth, slotHeight, portrait, lean, ratio, allowOpposite)
        // Upgrades only if the recomputed server width grows; the required size is then clipped to
        // any positive slot dimensions.
        if (target.serverWidth <= current.serverWidth) return null
        val requiredWidth = if (slotWidth > 0) minOf(target.width, slotWidth) else target.width
        val requiredHeight = if (slotHeight > 0) minOf(target.height, slotHeight) else target.height
        return ratio.takeIf { decodedWidth < requiredWidth || decodedHeight < requiredHeight }
    }

    /**
     * For example, 400 at density 3 with high quality gives 400*1.5*1.25=750, capped by the lean
     * or full limit and the larger view edge (at least 1280), and floored at 64.
     */
    fun width(
        requestedWidth: Int,
        density: Float,
        highQuality: Boolean,
        lean: Boolean,
        viewWidth: Int,
        viewHeight: Int,
    ): Int =
        (requestedWidth * (density / 2f).coerceAtLeast(1f) * if (highQuality) 1.25f else 1f)
            .toInt()
            .coerceAtMost(min(if (lean) 1_280 else 3_840, maxOf(viewWidth, viewHeight, 1_280)))
            .coerceAtLeast(64)

    /**
     * Gives a portrait 3:2 height (400→600) when forced, or for non-fit Primary art of
     * non-episodes; otherwise 16:9 (400→225).
     */
    fun height(
        art: Artwork,
        itemType: String,
        width: Int,
        fit: Boolean = false,
        preferredPortrait: Boolean? = null,
    ): Int =
        if (preferredPortrait == true ||
            (preferredPortrait == null &&
                (art.type == "Primary" && !fit && itemType != "Episode"))
        ) {
            width * 3 / 2
        } else {
            width * 9 / 16
        }

    /**
     * The index appears as /index only when set, and the portrait suffix only for true, so false
     * and null share a key.
     */
    fun cacheKey(
        sourceId: String,
        art: Artwork,
        width: Int,
        preferredPortrait: Boolean? = null,
    ): String = "$sourceId:${art.itemId}:${art.type}${art.index?.let { "/$it" } ?: ""}:${art.tag}:$width${if (preferredPortrait == true) ":portrait" else ""}"
}
