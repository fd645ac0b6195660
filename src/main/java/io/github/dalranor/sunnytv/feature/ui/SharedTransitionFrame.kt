package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.geometry.Rect

/** Bounds and corner radius of an element taking part in a shared transition. */
data class SharedTransitionFrame(
    val key: String,
    val bounds: Rect,
    val cornerRadiusPx: Float,
)
