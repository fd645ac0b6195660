/*
 * Value type for crop size, offset, background, source revision and scale; equality compares all
 * five fields.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.IntSize

internal data class GlassCropGeometry(
    val size: IntSize,
    val offset: Offset,
    val background: Color,
    val sourceRevision: Int,
    val sourceScale: Float,
)
