/*
 * Turns a frame into seven colors for the screen edge, then spreads them over the LEDs. sample
 * trims dark bars and splits the LED ring into seven equal runs. For each run it takes a weighted
 * mean of pixels near the stretch of edge those LEDs face. slots maps each LED to one of the seven
 * colors and passes that array to Sp658eProtocol.runs. No state is kept between calls.
 */
package io.github.dalranor.sunnytv.feature.ambilight

/**
 * Samples seven zones around the screen edge and spreads them over the
 * physical LED slots. Layouts with fewer than seven LEDs fall back to
 * ordinary edge sampling.
 */
object SevenZoneColors {
    fun slots(layout: LightLayout, colors: IntArray): ByteArray {
        require(layout.direction() != null && layout.count >= 7 && colors.size == 7)
        // Each LED gets the color of its seventh of the ring; with count 14, LEDs 0–1 take
        // colors[0] and LED 13 takes (14*7-1)/14 = 6.
        val slots = IntArray(layout.count) { index -> colors[(((index + 1) * 7 - 1) / layout.count)] }
        return Sp658eProtocol.runs(slots)
    }

    fun sample(pixels: IntArray, width: Int, height: Int, layout: LightLayout, vivid: Boolean): IntArray {
        require(width >= 16 && height >= 16 && pixels.size >= width * height)
        val direction = requireNotNull(layout.direction())
        if (layout.count < 7) return EdgeColors.sample(pixels, width, height, vivid)

        // Trim dark bars on each side, at most a fifth of the frame per side.
        var left = 0; var right = width; var top = 0; var bottom = height
        // A row or column is trimmed only if every pixel in it has its brightest channel below 8.
        while (top < height / 5 && (0 until width).all { sampleValue(pixels[top * width + it]) < 8 }) top++
        while (bottom > height - height / 5 && (0 until width).all { sampleValue(pixels[(bottom - 1) * width + it]) < 8 }) bottom--
        while (left < width / 5 && (top until bottom).all { sampleValue(pixels[it * width + left]) < 8 }) left++
        while (right > width - width / 5 && (top until bottom).all { sampleValue(pixels[it * width + right - 1]) < 8 }) right--

        val lengths = layout.lengths()
        return IntArray(7) { group ->
            val start = layout.count * group / 7
            // Integer split, so the group sizes differ by at most one; with count 10, groups start
            // at 0, 1, 2, 4, 5, 7, 8.
            val end = layout.count * (group + 1) / 7
            val narrow = sampleMean(start, end, layout, direction, lengths, left, right, top, bottom, pixels, width, vivid, .05f)
            // A strip 5% deep comes first; if it is nearly black (below 12), a strip 25% deep is
            // sampled instead.
            val color = if (sampleValue(narrow) >= 12)
                narrow
            else sampleMean(start, end, layout, direction, lengths, left, right, top, bottom, pixels, width, vivid, .25f)
            if (vivid) EdgeColors.vividColor(color) else color
        }
    }

    private fun sampleValue(color: Int) = maxOf((color shr 16) and 255, (color shr 8) and 255, color and 255)

    private fun sampleMean(
        start: Int, end: Int, layout: LightLayout, direction: Int, lengths: List<Int>,
        left: Int, right: Int, top: Int, bottom: Int, pixels: IntArray, width: Int,
        vivid: Boolean, depth: Float,
    ): Int {
        var sumR = 0.0
        var sumG = 0.0
        var sumB = 0.0
        var total = 0.0
        // Sample 16 positions along the segment, each at three depths inward from the edge.
        repeat(16) { index ->
            val global = start + (index + .5f) * (end - start) / 16
            // Maps a ring position to an offset from the top-left LED in the layout's direction;
            // adding count before the second modulo keeps a negative offset in the range 0 until
            // count.
            val position = ((global - layout.topLeft) * direction % layout.count + layout.count) % layout.count
            var side = 0
            var local = position
            // Walks the sides clockwise from the top-left corner: top, right, bottom, left. side
            // stops at 3, so the remainder lands on the last side.
            while (side < 3 && local >= lengths[side]) { local -= lengths[side]; side++ }
            val along = (local / lengths[side]).coerceIn(0f, 1f)
            repeat(3) { nested ->
                val outside = (nested + .5f) * depth / 3
                // fraction is the x share and inside is the y share of the trimmed box; on side 1
                // (right), x sits near the right edge and y moves down with along.
                val fraction = when (side) { 0 -> along; 1 -> 1 - outside; 2 -> 1 - along; else -> outside }
                val inside = when (side) { 0 -> outside; 1 -> along; 2 -> 1 - outside; else -> 1 - along }
                val x = (left + (right - left) * fraction).toInt().coerceIn(left, right - 1)
                val y = (top + (bottom - top) * inside).toInt().coerceIn(top, bottom - 1)
                val color = pixels[y * width + x]
                val value = sampleValue(color)
                // Skips only this dark pixel, not the rest of the loop.
                if (value < 12) return@repeat
                val red = (color shr 16) and 255
                val green = (color shr 8) and 255
                val blue = color and 255
                val saturation = (value - minOf(red, green, blue)).toDouble() / value
                // In vivid mode a fully saturated pixel has weight 4 and a gray one has weight 1.
                val weight = if (vivid) 1 + 3 * saturation * saturation else 1.0
                sumR += red * weight
                sumG += green * weight
                sumB += blue * weight
                total += weight
            }
        }
        // Returns black when every sampled pixel was dark.
        if (total == 0.0) return 0
        return ((sumR / total).toInt() shl 16) or ((sumG / total).toInt() shl 8) or (sumB / total).toInt()
    }
}
