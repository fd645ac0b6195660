/*
 * Disposal handle for a DisposableEffect; when the effect leaves composition, it calls fixed() on
 * the ambilight controller.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.DisposableEffectResult

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController

class RestoreLightsOnDispose(private val lights: AmbilightController) : DisposableEffectResult {
    override fun dispose() { lights.fixed() }
}
