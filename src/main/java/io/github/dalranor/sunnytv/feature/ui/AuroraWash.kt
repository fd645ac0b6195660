/*
 * Holds three brushes: a gradient plus separate leading and trailing brushes.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.graphics.Brush

internal data class AuroraWash(
    val gradient: Brush,
    val leading: Brush,
    val trailing: Brush,
)
