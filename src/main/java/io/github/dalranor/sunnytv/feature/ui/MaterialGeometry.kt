/*
 * Holds the fibers, light and branches paths built for one material surface.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.graphics.Path

internal data class MaterialGeometry(
    val fibers: Path,
    val light: Path,
    val branches: Path,
)
