/*
 * Pairs a nullable RenderEffect with a radius that starts at -1f.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.graphics.RenderEffect

internal class FrostEffectCache {
    var radius: Float = -1f
    var effect: RenderEffect? = null
}
