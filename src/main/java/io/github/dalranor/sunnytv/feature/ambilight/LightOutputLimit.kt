package io.github.dalranor.sunnytv.feature.ambilight

/**
 * Caps a frame's total output against a fixed budget. Every channel is scaled by the same factor,
 * so channel ratios (hue and saturation) are kept; the factor never exceeds 1.
 *
 * For slot frames the average channel sum is weighted by each slot's leading byte.
 */
object LightOutputLimit {
    /** Allowed sum of the three channels at full brightness. */
    private const val CHANNEL_BUDGET = 183

    private fun factor(budgetUnits: Double, brightness: Int): Double {
        // A black colour, or slots with every leading byte zero, comes back unchanged.
        if (budgetUnits <= 0.0) return 1.0
        // Example: white (sum 765) gives about 0.24 at brightness 255 and about 0.48 at brightness
        // 128. Brightness is clamped to at least 1, so the division never hits zero.
        val loadRatio = CHANNEL_BUDGET * 255.0 / (budgetUnits * brightness.coerceIn(1, 255))
        return loadRatio.coerceAtMost(1.0)
    }

    fun fixed(rgb: Int, brightness: Int): Int {
        return scale(rgb, factor(sum(rgb).toDouble(), brightness))
    }

    fun slots(slots: ByteArray, brightness: Int): ByteArray {
        // Byte 0 is followed by seven groups of four: a leading byte, then three channel bytes.
        require(slots.size == 29)
        var byteSum = 0
        var cubed = 0L
        var i = 1
        while (i < slots.size) {
            val byteLed = slots[i].toInt() and 0xFF
            val coarseLed = (slots[i + 1].toInt() and 0xFF) +
                    (slots[i + 2].toInt() and 0xFF) + (slots[i + 3].toInt() and 0xFF)
            byteSum += byteLed
            cubed += byteLed.toLong() * coarseLed
            i += 4
        }
        val estimatedSum = if (byteSum == 0) {
            0.0
        } else {
            // The channel sums are averaged with the leading bytes as weights. The largest total,
            // 7·255·765, fits easily in a Long.
            cubed.toDouble() / byteSum.toDouble()
        }
        val factor = factor(estimatedSum, brightness)
        // Byte 0 and the leading bytes are copied unchanged; only the channel bytes are scaled.
        val result = slots.copyOf()
        i = 1
        while (i < result.size) {
            repeat(3) { offset ->
                val channel = i + 1 + offset
                result[channel] = ((result[channel].toInt() and 0xFF) * factor).toInt()
                    .toByte()
            }
            i += 4
        }
        return result
    }

    private fun scale(rgb: Int, factor: Double): Int {
        val red = (((rgb shr 16) and 0xFF) * factor).toInt()
        val green = (((rgb shr 8) and 0xFF) * factor).toInt()
        val blue = ((rgb and 0xFF) * factor).toInt()
        // Because factor never exceeds 1, each channel stays within 0..255 and cannot spill into
        // its neighbour.
        return blue or (red shl 16) or (green shl 8)
    }

    private fun sum(rgb: Int): Int {
        val red = (rgb shr 16) and 0xFF
        val green = (rgb shr 8) and 0xFF
        val blue = rgb and 0xFF
        return red + green + blue
    }
}
