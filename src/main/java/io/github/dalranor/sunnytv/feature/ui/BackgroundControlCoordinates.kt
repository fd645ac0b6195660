/*
 * Holds one mutable origin offset, starting at zero; it is not Compose state.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.geometry.Offset

class BackgroundControlCoordinates {
    var origin: Offset = Offset.Zero
}
