/*
 * Holds a rectangle as fractions, defaulting to the whole area.
 */
package io.github.dalranor.sunnytv.feature.player

internal data class PictureArea(
    val left: Float = 0f,
    val top: Float = 0f,
    val right: Float = 1f,
    val bottom: Float = 1f,
)
