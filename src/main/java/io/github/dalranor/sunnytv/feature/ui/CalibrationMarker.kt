package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.runtime.MutableIntState

import io.github.dalranor.sunnytv.feature.ambilight.AmbilightController

// Lights the marker at the current position on a 600-point strip.
internal fun markCalibrationCenter(lights: AmbilightController, position: MutableIntState) =
    lights.marker(600, position.intValue)
