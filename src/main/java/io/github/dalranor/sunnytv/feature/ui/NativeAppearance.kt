package io.github.dalranor.sunnytv.feature.ui

/**
 * Defaults are clear material, corner scale 1, shadows on, 0.04 glass opacity.
 */
data class NativeAppearance(
    val material: String = "clear",
    val cornerScale: Float = 1f,
    val shadows: Boolean = true,
    val glassOpacity: Float = .04f,
)
