/*
 * Sets the result to the LegacyFrostCache bitmap for this blur, but only for a direct-content
 * backdrop whose frame uses the same bitmap object for clear and frost and whose size is known.
 */
package io.github.dalranor.sunnytv.feature.ui

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntSize

private suspend fun GlassBackdrop.updateLegacyFrostedFrame(
    result: MutableState<Bitmap?>,
    blurPixels: Float,
    snapshot: Pair<LegacyGlassFrame?, IntSize?>,
) {
    val (frame, packed) = snapshot
    if (!directContent || frame == null || frame.clear !== frame.frost || packed == null) return
    result.value = LegacyFrostCache.get(frame, packed, blurPixels)
}
