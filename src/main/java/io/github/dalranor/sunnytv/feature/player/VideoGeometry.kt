package io.github.dalranor.sunnytv.feature.player

/**
 * Where the picture sits on screen for a framing mode, and where a frame's black bars end.
 *
 * Bounds give the size of the whole decoded picture and the offset of its centre from the centre
 * of the screen, so a cropped area is shown by enlarging the whole picture and shifting it.
 */
internal object VideoGeometry {
    /** Rows and columns darker than this (on every channel) count as black bars. */
    const val BLACK_LEVEL = 24

    /**
     * The picture's bounds in a [width]×[height] screen. The [area] of a picture of [aspect] is
     * what must show: it fits the screen, fills the width with [fillWidth], or fills the whole
     * screen (cropping the longer side) with [filmFrame].
     */
    fun bounds(
        width: Int,
        height: Int,
        aspect: Float,
        fillWidth: Boolean = false,
        filmFrame: Boolean = false,
        area: PictureArea = PictureArea(),
    ): VideoBounds {
        if (width <= 0 || height <= 0) return VideoBounds(0, 0, 0f, 0f)
        val sourceAspect = aspect.takeIf { it.isFinite() && it > 0f } ?: (width.toFloat() / height)
        val areaWidth = (area.right - area.left).takeIf { it > 0f } ?: 1f
        val areaHeight = (area.bottom - area.top).takeIf { it > 0f } ?: 1f
        val shown = sourceAspect * areaWidth / areaHeight
        val shownWidth = when {
            filmFrame -> maxOf(width.toFloat(), height * shown)
            fillWidth -> width.toFloat()
            else -> minOf(width.toFloat(), height * shown)
        }
        val shownHeight = shownWidth / shown
        val pictureWidth = shownWidth / areaWidth
        val pictureHeight = shownHeight / areaHeight
        // The area's centre goes to the screen's centre; the picture's centre moves the other way.
        val x = (0.5f - (area.left + area.right) / 2f) * pictureWidth
        val y = (0.5f - (area.top + area.bottom) / 2f) * pictureHeight
        return VideoBounds(pictureWidth.toInt(), pictureHeight.toInt(), x, y)
    }

    /**
     * The part of the picture that is on a [width]×[height] screen, as fractions of the picture:
     * left, top, right, bottom.
     */
    fun visibleFraction(width: Int, height: Int, bounds: VideoBounds): FloatArray {
        if (bounds.width <= 0 || bounds.height <= 0) return floatArrayOf(0f, 0f, 1f, 1f)
        val left = (width - bounds.width) / 2f + bounds.x
        val top = (height - bounds.height) / 2f + bounds.y
        return floatArrayOf(
            ((0f - left) / bounds.width).coerceIn(0f, 1f),
            ((0f - top) / bounds.height).coerceIn(0f, 1f),
            ((width - left) / bounds.width).coerceIn(0f, 1f),
            ((height - top) / bounds.height).coerceIn(0f, 1f),
        )
    }

    /**
     * The picture inside the black bars of a [width]×[height] frame of 0xRRGGBB [pixels]. A frame
     * that is black all over, or has no bars, gives the whole area.
     */
    fun picture(pixels: IntArray, width: Int, height: Int, blackLevel: Int = BLACK_LEVEL): PictureArea {
        fun bright(pixel: Int) = maxOf(pixel shr 16 and 255, pixel shr 8 and 255, pixel and 255) > blackLevel
        fun rowLit(y: Int) = (0 until width).any { bright(pixels[y * width + it]) }
        fun columnLit(x: Int) = (0 until height).any { bright(pixels[it * width + x]) }
        val top = (0 until height).firstOrNull(::rowLit) ?: return PictureArea()
        val bottom = (height - 1 downTo 0).first(::rowLit) + 1
        val left = (0 until width).first(::columnLit)
        val right = (width - 1 downTo 0).first(::columnLit) + 1
        return PictureArea(
            left.toFloat() / width,
            top.toFloat() / height,
            right.toFloat() / width,
            bottom.toFloat() / height,
        )
    }
}
