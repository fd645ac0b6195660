/*
 * Turns a frame of packed RGB pixels into four edge colors for ambient lights, ignoring the top
 * byte of every pixel. sample first trims dark borders row by row and column by column from each
 * side, then averages a thin strip along each remaining edge with the local mean helper. Any edge
 * that is still dark borrows bright pixels from growing regions toward the centre. When vivid is
 * set, mean favours saturated pixels and the final colors pass through vividColor.
 */
package io.github.dalranor.sunnytv.feature.ambilight

object EdgeColors {

    /**
     * Returns [top, right, bottom, left] edge colors. Black bars (every channel below 8) are
     * trimmed first, then each edge is averaged over a thin strip of the visible image.
     *
     * If an edge comes out near-black while the picture has bright pixels, it borrows the average
     * of the bright pixels in progressively larger regions that run from that edge toward the
     * centre of the visible image.
     */
    fun sample(pixels: IntArray, width: Int, height: Int, vivid: Boolean = false): IntArray {
        // The 16-pixel minimum keeps width / 5 and height / 5 at three or more, so every side may
        // trim at least three lines.
        require(width >= 16 && height >= 16 && pixels.size >= width * height)
        fun mean(x0: Int, y0: Int, x1: Int, y1: Int): Int {
            // vivid 时按饱和度加权平均：白/灰（低饱和）权重 1，纯色（高饱和）权重 4，
            // 使小片纯色不被大片白底冲淡；非 vivid 时为普通平均。
            var sr = 0.0; var sg = 0.0; var sb = 0.0; var wSum = 0.0
            for (y in y0 until y1) for (x in x0 until x1) {
                val c = pixels[y * width + x]
                val r = (c shr 16) and 255; val g = (c shr 8) and 255; val b = c and 255
                val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
                // 二次曲线：权重 = 1 + 3·饱和度²
                val sat = if (mx == 0) 0.0 else (mx - mn).toDouble() / mx
                val w = if (vivid) 1.0 + 3.0 * sat * sat else 1.0
                sr += r * w; sg += g * w; sb += b * w; wSum += w
            }
            // wSum is never zero: every region has at least one pixel, because strips are at least
            // 1 and trimming leaves over half of each dimension, and each weight is at least 1.
            val r = (sr / wSum).toInt(); val g = (sg / wSum).toInt(); val b = (sb / wSum).toInt()
            return (r shl 16) or (g shl 8) or b
        }
        fun value(color: Int): Int {
            val r = (color shr 16) and 255; val g = (color shr 8) and 255; val b = color and 255
            return maxOf(r, g, b)
        }
        // Only even x positions are tested, and a row counts as black only if every tested channel
        // is below 8.
        fun isBlackRow(y: Int): Boolean {
            var x = 0
            while (x < width) {
                val color = pixels[y * width + x]
                if (((color shr 16) and 255) >= 8 ||
                    ((color shr 8) and 255) >= 8 ||
                    (color and 255) >= 8
                ) return false
                x += 2
            }
            return true
        }
        fun isBlackColumn(x: Int): Boolean {
            var y = 0
            while (y < height) {
                val color = pixels[y * width + x]
                if (((color shr 16) and 255) >= 8 ||
                    ((color shr 8) and 255) >= 8 ||
                    (color and 255) >= 8
                ) return false
                y += 2
            }
            return true
        }
        var top = 0
        // Each side trims at most a fifth of its dimension; for example, a 1080-row frame loses at
        // most 216 rows from the top.
        while (top < height / 5 && isBlackRow(top)) top++
        var bottom = height
        while (bottom > height - height / 5 && isBlackRow(bottom - 1)) bottom--
        var left = 0
        while (left < width / 5 && isBlackColumn(left)) left++
        var right = width
        while (right > width - width / 5 && isBlackColumn(right - 1)) right--
        val horizontalStrip = ((right - left) / 20).coerceAtLeast(1)
        val verticalStrip = ((bottom - top) / 20).coerceAtLeast(1)
        val colors = intArrayOf(
            mean(left, top, right, top + verticalStrip),
            mean(right - horizontalStrip, top, right, bottom),
            mean(left, bottom - verticalStrip, right, bottom),
            mean(left, top, left + horizontalStrip, bottom)
        )
        // A fully dark frame has nothing to borrow, so the strip means are returned at once,
        // before the vivid step.
        if ((0 until width * height).all { value(pixels[it]) < 12 }) return colors

        val spanX = right - left
        val spanY = bottom - top
        // For example, a 1920x1080 visible area needs 4147 bright pixels before a region's average
        // is used.
        val minCell = (spanX * spanY / 500).coerceAtLeast(4)
        repeat(4) { edge ->
            if (value(colors[edge]) >= 12) return@repeat
            // Regions reach 15, 30, 50 and then 100 percent of the span from the edge, and the
            // first one with enough bright pixels wins.
            for (percent in listOf(15, 30, 50, 100)) {
                val fraction = percent / 100f
                var r = 0L; var g = 0L; var b = 0L; var count = 0
                for (y in top until bottom) {
                    val vertical = (y - top + 0.5f) / spanY
                    for (x in left until right) {
                        val horizontal = (x - left + 0.5f) / spanX
                        val direction = when (edge) {
                            0 -> vertical
                            1 -> 1f - horizontal
                            2 -> 1f - vertical
                            else -> horizontal
                        }
                        // A pixel counts only when this edge is its nearest, within 0.001, so the
                        // regions are triangles meeting at the centre.
                        val nearest = minOf(vertical, 1f - horizontal, 1f - vertical, horizontal)
                        if (direction > fraction || direction > nearest + 0.001f) continue
                        val color = pixels[y * width + x]
                        if (value(color) < 12) continue
                        r += (color shr 16) and 255
                        g += (color shr 8) and 255
                        b += color and 255
                        count++
                    }
                }
                // If no size reaches minCell, the edge keeps its dark strip mean.
                if (count >= minCell) {
                    colors[edge] = ((r / count).toInt() shl 16) or
                        ((g / count).toInt() shl 8) or
                        (b / count).toInt()
                    break
                }
            }
        }
        // Borrowed colors also pass through vividColor here.
        return if (vivid) IntArray(4) { vividColor(colors[it]) } else colors
    }

    // 灯颜色的"彩色倍增"：拉伸饱和度，并把亮度提高到 1.2 倍（上限 255）；
    // 接近灰/白（低饱和）的不拉伸，不把白色染出彩噪。
    internal fun vividColor(color: Int): Int {
        val rgb = intArrayOf((color shr 16) and 255, (color shr 8) and 255, color and 255)
        val mx = rgb.max()
        val mn = rgb.min()
        val range = mx - mn
        if (range <= 0.02 * mx) return color                       // 基本是灰/白：保持不染彩
        val targetBright = (1.2 * mx).coerceAtMost(255.0)          // 更明亮：亮度提高 1.2 倍，上限 255
        // At factor 1.0 the smallest channel drops to 0; at 0.7 it keeps 30% of targetBright.
        val factor = (range.toDouble() / mx * 2.4).coerceIn(0.7, 1.0)
        for (j in 0..2) {
            val d = mx - rgb[j]
            // For example, (200,100,50) gives range 150, targetBright 240 and factor 1.0, so the
            // result is (240,80,0).
            rgb[j] = (targetBright * (1 - d * factor / range)).toInt().coerceIn(0, 255)
        }
        return (rgb[0] shl 16) or (rgb[1] shl 8) or rgb[2]
    }
}
