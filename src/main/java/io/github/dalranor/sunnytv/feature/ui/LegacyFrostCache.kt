/*
 * Produces a blurred, downscaled copy of a frame's clear bitmap and remembers the four most
 * recently used results. get shrinks the image so its longer side is at most 320 pixels and
 * converts the requested blur into a sigma for each axis. Each sigma becomes three box radii, and
 * these values with the frame form the lookup key. On a miss, blur runs three
 * horizontal-then-vertical box passes over packed ARGB ints.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Bitmap
import androidx.compose.ui.unit.IntSize
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object LegacyFrostCache {
    private val mutex = Mutex()
    /**
     * Access-ordered, so a lookup moves its entry to the end and the first key is always the least
     * recently used.
     */
    private val entries = LinkedHashMap<LegacyFrostKey, Bitmap>(4, 0.75f, true)

    suspend fun get(frame: LegacyGlassFrame, sourceSize: IntSize, blurPixels: Float): Bitmap = withContext(Dispatchers.Default) {
        val bitmap = frame.clear
        // Example: 1920x1080 scales by 320/1920 to 320x180, while smaller images keep their size.
        val source = min(1f, 320f / max(bitmap.width, bitmap.height).coerceAtLeast(1))
        val width = (bitmap.width * source).roundToInt().coerceIn(1, 320)
        val height = (bitmap.height * source).roundToInt().coerceIn(1, 320)
        // Blur width becomes a Gaussian sigma in sourceSize pixels, then is rescaled to the
        // working grid: 30 on a 1920x1080 source gives about 17.8, then 2.97 per axis at 320x180.
        val requestedSigma = (blurPixels).toFloat() * 0.57735f + 0.5f
        val horizontalSigma = width * requestedSigma / sourceSize.width.coerceAtLeast(1)
        val verticalSigma = requestedSigma * height / sourceSize.height.coerceAtLeast(1)
        val radiiX = boxRadii(horizontalSigma.coerceIn(0.6f, 24f))
        val radiiY = boxRadii(verticalSigma.coerceIn(0.6f, 24f))
        val key = LegacyFrostKey(frame = frame, width = width, height = height, radiiX = radiiX, radiiY = radiiY)
        // Blurring inside the lock makes concurrent callers with the same key wait and reuse the
        // first result.
        mutex.withLock {
            entries[key]?.let { return@withLock it }
            val blurred = blur(bitmap, width, height, radiiX, radiiY)
            entries[key] = blurred
            if (entries.size > 4) entries.remove(entries.keys.first())
            blurred
        }
    }

    // Radii of three successive box blurs that together approximate a Gaussian of the given sigma.
    private fun boxRadii(sigma: Float): List<Int> {
        // Example, sigma 2.97: ideal 6 gives windows 5 and 7, and switchCount rounds 1.59 to 2,
        // giving radii [2, 2, 3].
        val ideal = floor(sqrt(4f * sigma * sigma + 1f)).toInt().coerceAtLeast(1)
        val lower = if (ideal % 2 == 0) ideal - 1 else ideal
        val upper = lower + 2
        // How many of the three passes use the narrower window; the rest use the wider one.
        val switchCount = ((12f * sigma * sigma - 3f * lower.toFloat() * lower - 12f * lower - 9f) / (-4f * lower - 4f))
            .roundToInt()
            .coerceIn(0, 3)
        return List(3) { pass ->
            val fullWindow = if (pass < switchCount) lower else upper
            (fullWindow - 1) / 2
        }
    }

    private suspend fun blur(
        original: Bitmap,
        width: Int,
        height: Int,
        radiiX: List<Int>,
        radiiY: List<Int>,
    ): Bitmap {
        // Captured here so the non-suspending pass loop can still check for cancellation.
        val context = coroutineContext
        context.ensureActive()
        val scaled = if (original.width == width && original.height == height) original
        else Bitmap.createScaledBitmap(original, width, height, true)
        var source = IntArray(width * height)
        var target = IntArray(source.size)
        scaled.getPixels(source, 0, width, 0, 0, width, height)
        // Buffers swap after every pass, so source holds the latest result and target can be
        // overwritten.
        repeat(3) { pass ->
            blurPass(source, target, width, height, context, radiiX[pass], vertical = false)
            source = target.also { target = source }
            blurPass(source, target, width, height, context, radiiY[pass], vertical = true)
            source = target.also { target = source }
        }
        context.ensureActive()
        return Bitmap.createBitmap(source, width, height, Bitmap.Config.ARGB_8888)
    }

    private fun blurPass(
        source: IntArray,
        target: IntArray,
        width: Int,
        height: Int,
        context: CoroutineContext,
        radius: Int,
        vertical: Boolean,
    ) {
        // A sigma at its 0.6 floor gives radii [0, 0, 1], so some passes are plain copies that
        // keep the buffer swaps consistent.
        if (radius == 0) {
            source.copyInto(target)
            return
        }
        val lineCount = if (vertical) width else height
        val pixelsPerLine = if (vertical) height else width
        val step = if (vertical) width else 1
        val divisor = radius * 2 + 1
        for (line in 0 until lineCount) {
            context.ensureActive()
            val base = if (vertical) line else line * width
            // Running sums per channel in alpha, red, green, blue order; out-of-range indices
            // clamp, so border pixels repeat.
            val sums = IntArray(4)
            for (i in -radius..radius) {
                val index = i.coerceIn(0, pixelsPerLine - 1) * step + base
                source[index].addTo(sums, 1)
            }
            for (position in 0 until pixelsPerLine) {
                val output = base + position * step
                // Integer division truncates each average, and a sum never exceeds 255 times
                // divisor, so it fits eight bits.
                target[output] = (
                    (sums[0] / divisor shl 24) or
                        (sums[1] / divisor shl 16) or
                        (sums[2] / divisor shl 8) or
                        (sums[3] / divisor)
                    )
                // Slides the window one step by dropping the pixel leaving it and adding the one
                // entering it.
                val removedIndex = (position - radius).coerceIn(0, pixelsPerLine - 1) * step + base
                val addedIndex = (position + radius + 1).coerceIn(0, pixelsPerLine - 1) * step + base
                source[removedIndex].addTo(sums, -1)
                source[addedIndex].addTo(sums, 1)
            }
        }
    }

    private fun Int.addTo(sums: IntArray, factor: Int) {
        // ushr keeps alpha unsigned; a signed shift would go negative for alpha of 128 or more.
        sums[0] += (this ushr 24) * factor
        sums[1] += (this shr 16 and 0xff) * factor
        sums[2] += (this shr 8 and 0xff) * factor
        sums[3] += (this and 0xff) * factor
    }
}
