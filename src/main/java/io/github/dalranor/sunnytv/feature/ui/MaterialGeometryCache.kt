/*
 * Builds and caches vector texture paths for named surface materials, keyed by material id, size
 * and density. Callers go through get, which returns a cached MaterialGeometry or calls build and
 * stores the result. build seeds its random source with a constant and vein reuses its seed
 * argument, so rebuilding an evicted entry reproduces the same pattern. The shared map is bounded
 * at 24 entries, and the least recently used entry is dropped first.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import kotlin.random.Random

internal object MaterialGeometryCache {
    private const val MAX_ENTRIES = 24

    // 按访问顺序排列，超出容量时淘汰最久未用的条目
    private val entries = LinkedHashMap<MaterialGeometryKey, MaterialGeometry>(
        MAX_ENTRIES,
        0.75f,
        true,
    )

    /**
     * Synchronized because an access-ordered LinkedHashMap reorders itself even on reads, so
     * concurrent get calls would otherwise corrupt it.
     */
    @Synchronized
    fun get(id: String, size: Size, density: Float): MaterialGeometry {
        // Width, height and density are part of the key, so a resize or density change builds new
        // geometry.
        val key = MaterialGeometryKey(id, size.width, size.height, density)
        val cached = entries[key]
        if (cached != null) return cached
        return build(id, size, density).also { geometry ->
            entries[key] = geometry
            // In access order the first key is the one used least recently; removing one entry
            // after each insert keeps the map at no more than MAX_ENTRIES.
            if (entries.size > MAX_ENTRIES) entries.remove(entries.keys.first())
        }
    }

    private fun build(id: String, size: Size, density: Float): MaterialGeometry {
        val fibers = Path()
        val light = Path()
        val branches = Path()
        val random = Random(71397)
        val width = size.width
        val height = size.height
        var count = 0

        // An unrecognised id leaves all three paths empty, and only marble ever draws into
        // branches.
        when (id) {
            "marble" -> {
                // The sampled points are kept so the branches can start on the main vein; index 9
                // of 25 sits at progress 9/24 = 0.375 along it.
                val mainVein = vein(
                    size = size,
                    path = fibers,
                    start = Offset(width * 0.075f, -height * 0.18f),
                    end = Offset(width * 1.13f, height * 1.08f),
                    seed = 29,
                )
                vein(
                    size = size,
                    path = light,
                    start = Offset(width * 0.68f, -height * 0.12f),
                    end = Offset(width * 1.03f, height * 1.12f),
                    seed = 83,
                )
                vein(
                    size = size,
                    path = branches,
                    start = mainVein[9],
                    end = mainVein[9] + Offset(width * 0.27f, -height * 0.13f),
                    seed = 107,
                )
                vein(
                    size = size,
                    path = branches,
                    start = mainVein[17],
                    end = mainVein[17] + Offset(width * 0.12f, height * 0.34f),
                    seed = 211,
                )
            }

            "linen" -> {
                // For example, 1920×1080 at density 2 gives period max(14, 10) = 14. Offsets then
                // run from -1080 to 3000, which is about 291 crossing diagonal pairs, under the
                // 600 cap.
                val period = maxOf(density * 7f, (width + height) / 300f)
                var offset = -height
                while (offset < width + height && count < 600) {
                    fibers.moveTo(offset, 0f)
                    fibers.lineTo(offset + height, height)
                    light.moveTo(offset, height)
                    light.lineTo(offset + height, 0f)
                    offset += period
                    count++
                }
            }

            "paper" -> {
                // The lines are horizontal, start 5 density units down and are spaced at least 11
                // density units apart, with no more than 600 of them.
                val step = maxOf(density * 11f, height / 600f)
                var y = density * 5f
                while (y < height && count < 600) {
                    fibers.moveTo(0f, y)
                    fibers.lineTo(width, y)
                    y += step
                    count++
                }
            }

            "clay" -> {
                // For example, 400×300 at density 2 gives 120000 / 220 / 4 = 136 grains, while
                // 1000×600 gives 681, which is clamped to 600.
                count = (width * height / (if (id == "clay") 220f else 370f) / (density * density)).toInt()
                    .coerceIn(24, 600)
                // Each grain is a short fibers stroke from a random point with small vertical
                // jitter, plus a light stroke offset by one density unit.
                repeat(count) {
                    val x = random.nextFloat() * width
                    val y = random.nextFloat() * height
                    val grain = density * (if (id == "paper") .8f + random.nextFloat() * 1.6f else .45f)
                    fibers.moveTo(x, y)
                    fibers.lineTo(x + grain, y + (random.nextFloat() - .5f) * .7f * density)
                    light.moveTo(x + density, y + density)
                    light.lineTo(x + density * 1.5f, y + density)
                }
            }

            "metal" -> {
                // Spacing is at least 0.75 density units, and each fibers line is nudged down by
                // up to 0.2 density units.
                val step = maxOf(density * .75f, height / 1200f)
                var y = 0f
                while (y < height && count < 1200) {
                    val grain = y + random.nextFloat() * .2f * density
                    fibers.moveTo(0f, grain)
                    fibers.lineTo(width, grain)
                    // Highlights start in the first 65% of the width and run 12–42% of it, and
                    // minOf clips them at the right edge.
                    val start = random.nextFloat() * width * .65f
                    val run = .12f + random.nextFloat() * .3f
                    val highlight = y + density * .32f
                    light.moveTo(start, highlight)
                    light.lineTo(minOf(width, start + width * run), highlight)
                    // The step is scaled by a factor from 0.85 to 1.15, so the line spacing is
                    // uneven.
                    y += step * (.85f + random.nextFloat() * .3f)
                    count++
                }
            }
        }
        return MaterialGeometry(fibers, light, branches)
    }

    /** 沿 start→end 画一条带随机横向摆动的平滑纹路，返回采样点。 */
    private fun vein(
        size: Size,
        path: Path,
        start: Offset,
        end: Offset,
        seed: Int,
    ): List<Offset> {
        // A per-call seed makes each vein's shape repeat on every build.
        val random = Random(seed)
        val direction = end - start
        // This is a unit normal to the direction. Clamping the length to at least 1 avoids
        // dividing by zero when start equals end.
        val perpendicular = Offset(-direction.y, direction.x) / direction.getDistance().coerceAtLeast(1f)
        val points = ArrayList<Offset>(25)
        var offset = 0f
        repeat(25) { index ->
            val progress = index / 24f
            // The offset is a smoothed random walk that keeps 60% of the previous offset and adds
            // up to ±3.25% of the smaller side, so the vein wanders gently rather than jittering.
            offset = offset * .6f + (random.nextFloat() - .5f) * size.minDimension * .065f
            points += start + direction * progress + perpendicular * offset
        }
        path.moveTo(points.first().x, points.first().y)
        // Catmull-Rom 样条转三次贝塞尔
        for (index in 0 until points.lastIndex) {
            // Neighbours are clamped at both ends, so the first and last segments reuse the
            // endpoint as their missing control neighbour.
            val before = points[(index - 1).coerceAtLeast(0)]
            val current = points[index]
            val next = points[index + 1]
            val after = points[(index + 2).coerceAtMost(points.lastIndex)]
            path.cubicTo(
                current.x + (next.x - before.x) / 6f,
                current.y + (next.y - before.y) / 6f,
                next.x - (after.x - current.x) / 6f,
                next.y - (after.y - current.y) / 6f,
                next.x,
                next.y,
            )
        }
        // Returns 25 points, which are displaced from the straight start–end line by the offsets;
        // callers index into them.
        return points
    }
}
