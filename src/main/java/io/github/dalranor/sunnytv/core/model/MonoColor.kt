package io.github.dalranor.sunnytv.core.model

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.roundToInt

/** Single ARGB colours held as Long values: hex text, HSV and luminance. */
object MonoColor {
    /**
     * Accepts exactly six hex digits, with or without a leading '#', and returns an opaque colour.
     * Anything else, including a partly typed value, gives null.
     */
    fun parseHex(text: String): Long? {
        val digits = text.removePrefix("#")
        if (digits.length != 6 || digits.any { Character.digit(it, 16) < 0 }) return null
        return 0xFF000000L or digits.toLong(16)
    }

    /** "#RRGGBB"; alpha is dropped. */
    fun hex(color: Long): String = "#%06X".format(color and 0xFFFFFFL)

    /** Hue 0..360, saturation and value 0..1. */
    fun toHsv(color: Long): FloatArray {
        val r = channel(color, 16)
        val g = channel(color, 8)
        val b = channel(color, 0)
        val max = maxOf(r, g, b)
        val delta = max - minOf(r, g, b)
        val hue = when {
            delta == 0f -> 0f
            max == r -> 60f * (((g - b) / delta) % 6f)
            max == g -> 60f * ((b - r) / delta + 2f)
            else -> 60f * ((r - g) / delta + 4f)
        }
        return floatArrayOf((hue + 360f) % 360f, if (max == 0f) 0f else delta / max, max)
    }

    /** An opaque colour from hue (degrees, wrapped), saturation and value. */
    fun hsv(hue: Float, saturation: Float, value: Float): Long {
        val h = ((hue % 360f) + 360f) % 360f
        val c = value * saturation
        val x = c * (1f - abs((h / 60f) % 2f - 1f))
        val m = value - c
        val (r, g, b) = when ((h / 60f).toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        fun byte(v: Float) = ((v + m) * 255f).roundToInt().coerceIn(0, 255).toLong()
        return 0xFF000000L or (byte(r) shl 16) or (byte(g) shl 8) or byte(b)
    }

    /** Relative luminance of the sRGB channels, 0 for black and 1 for white. */
    fun luminance(color: Long): Double {
        fun linear(shift: Int): Double {
            val v = channel(color, shift).toDouble()
            return if (v <= 0.04045) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)
        }
        return 0.2126 * linear(16) + 0.7152 * linear(8) + 0.0722 * linear(0)
    }

    private fun channel(color: Long, shift: Int): Float = ((color shr shift) and 0xFF).toFloat() / 255f
}
