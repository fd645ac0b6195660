package io.github.dalranor.sunnytv.feature.ambilight

/**
 * Where the four screen corners sit inside an LED strip of [count] lamps. A layout is usable only
 * when every corner is a distinct address on the strip and the four sides, walked in one
 * direction, add up to exactly the whole strip.
 */
data class LightLayout(
    val count: Int = 96,
    val topLeft: Int = 49,
    val topRight: Int = 18,
    val bottomRight: Int = 3,
    val bottomLeft: Int = 65
) {
    val corners: List<Int> get() = listOf(topLeft, topRight, bottomRight, bottomLeft)

    /** Walking direction (+1 / -1) in which the corners go round the strip exactly once, or null. */
    fun direction(): Int? {
        if (count !in 4..600) return null
        if (corners.any { it !in 0 until count }) return null
        if (corners.distinct().size != 4) return null
        // In the right direction the four gaps sum to count; in the wrong one they wrap to a
        // larger multiple. With the defaults, −1 gives 31+15+34+16 = 96 and +1 gives 288.
        return listOf(1, -1).firstOrNull { d ->
            corners.indices.sumOf { i -> Math.floorMod(d * (corners[(i + 1) % 4] - corners[i]), count) } == count
        }
    }

    /** Lengths of the four sides in walking order (length[3] is the left edge), or empty. */
    fun lengths(): List<Int> {
        val direction = direction() ?: return emptyList()
        return corners.indices.map { i -> Math.floorMod(direction * (corners[(i + 1) % 4] - corners[i]), count) }
    }

    /** 0..3 = top/right/bottom/left for a strip address; requires a usable layout. */
    fun side(address: Int): Int {
        // This throws IllegalArgumentException for an unusable layout.
        val direction = requireNotNull(direction())
        // A corner address belongs to the side that starts there, so topRight falls on the right
        // side.
        val distance = Math.floorMod(direction * (address - topLeft), count)
        var threshold = 0
        lengths().forEachIndexed { index, length ->
            threshold += length
            if (distance in threshold - length until threshold) return index
        }
        return 3
    }
}
