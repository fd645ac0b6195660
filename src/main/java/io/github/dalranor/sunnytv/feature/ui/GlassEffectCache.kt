/*
 * Pairs a nullable RenderEffect with a Size that starts at Size.Zero.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.RenderEffect

internal class GlassEffectCache {
    var size: Size = Size.Zero
    var effect: RenderEffect? = null
}
