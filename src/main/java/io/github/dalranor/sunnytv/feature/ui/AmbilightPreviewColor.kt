/*
 * Adapts AmbilightController.previewColor to a plain (Int) -> Unit callback, passing each color
 * through.
 */
package io.github.dalranor.sunnytv.feature.ui

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController

internal class AmbilightPreviewColor(private val receiver: AmbilightController) :
    (Int) -> Unit {
    override fun invoke(
        color: Int
    ) {
        receiver.previewColor(color)
    }
}
