/*
 * Derives one opaque seed color from ARGB pixels and returns it as a Long. Pixels with alpha of at
 * least 128 go into 512 coarse color buckets, and the average color of the most populated bucket
 * is returned. A pixel counts as vivid when its channels spread by at least 24, its max is above
 * 35 and its min is below 230. If any pixel is vivid, only buckets whose average passes the same
 * test qualify, so grey or near-white areas lose to smaller vivid ones.
 */
package io.github.dalranor.sunnytv.core.model

import kotlin.math.max
import kotlin.math.min

object BannerSeedPolicy {

    fun seed(pixels: IntArray): Long? {
        val counts = IntArray(512)
        val red = LongArray(512)
        val green = LongArray(512)
        val blue = LongArray(512)
        var hasVividPixel = false

        for (pixel in pixels) {
            if ((pixel ushr 24) < 128) continue
            val r = (pixel ushr 16) and 0xff
            val g = (pixel ushr 8) and 0xff
            val b = pixel and 0xff
            // Three bits per channel: r 200, g 100, b 40 lands in bucket 6·64 + 3·8 + 1 = 409.
            val bucket = ((r / 32) * 64) + ((g / 32) * 8) + (b / 32)
            counts[bucket]++
            red[bucket] += r.toLong()
            green[bucket] += g.toLong()
            blue[bucket] += b.toLong()
            if (max(r, max(g, b)) - min(r, min(g, b)) >= 24 &&
                max(r, max(g, b)) > 35 &&
                min(r, min(g, b)) < 230
            ) {
                hasVividPixel = true
            }
        }

        // Yields null when no pixel is opaque enough, or when vivid pixels exist but no bucket
        // average passes; ties go to the lowest bucket index.
        return counts.indices
            .asSequence()
            .filter { index ->
                val count = counts[index]
                if (count == 0) return@filter false
                if (!hasVividPixel) return@filter true

                val averageR = (red[index] / count).toInt()
                val averageG = (green[index] / count).toInt()
                val averageB = (blue[index] / count).toInt()
                max(averageR, max(averageG, averageB)) -
                    min(averageR, min(averageG, averageB)) >= 24 &&
                    max(averageR, max(averageG, averageB)) > 35 &&
                    min(averageR, min(averageG, averageB)) < 230
            }
            .maxByOrNull { counts[it] }?.let { bucket ->
                val count = counts[bucket].toLong()
                (
                    0xff000000 or
                        ((red[bucket] / count) shl 16) or
                        ((green[bucket] / count) shl 8) or
                        (blue[bucket] / count)
                    )
            }
    }
}
