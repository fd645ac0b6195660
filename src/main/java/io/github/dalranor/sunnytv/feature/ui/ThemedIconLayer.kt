package io.github.dalranor.sunnytv.feature.ui

/** A single icon layer. */
data class ThemedIconLayer(
    val pathData: String,
    val filled: Boolean,
    val strokeWidth: Float,
    val opacity: Float = 1f,
    val secondary: Boolean = false,
    val evenOdd: Boolean = false,
)
