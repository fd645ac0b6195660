/*
 * Pairs a themed icon's viewport size with its list of layers.
 */
package io.github.dalranor.sunnytv.feature.ui

/**
 * Data class, so equality compares both viewport and layers.
 */
data class ThemedIconDefinition(
    val viewport: Float,
    val layers: List<ThemedIconLayer>
)
