package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * 阴影的一圈环带：偏移、颜色与描边。
 */
private data class ShadowBand(val offset: Float, val color: Color, val stroke: Stroke)
