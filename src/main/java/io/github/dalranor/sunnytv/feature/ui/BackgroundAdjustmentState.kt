/*
 * Tracks one background adjustment at a time: start records a control id, a graphics layer and
 * coordinates, and finish clears all three. Only controlId is observable Compose state, and active
 * derives from it; layer and coordinates are plain fields.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.layer.GraphicsLayer

@Stable
class BackgroundAdjustmentState {
    var controlId: String? by mutableStateOf(null)
        private set
    var layer: GraphicsLayer? = null
        private set
    var coordinates: BackgroundControlCoordinates? = null
        private set
    val active: Boolean get() = controlId != null

    fun start(
        controlId: String,
        layer: GraphicsLayer,
        coordinates: BackgroundControlCoordinates,
    ) {
        // The plain fields are filled before the observed id, so code reacting to active already
        // sees them set.
        this.layer = layer
        this.coordinates = coordinates
        this.controlId = controlId
    }

    fun finish() {
        controlId = null
        layer = null
        coordinates = null
    }
}
