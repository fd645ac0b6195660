/*
 * Pairs an Artwork with a Painter that may be null.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.ui.graphics.painter.Painter
import io.github.dalranor.sunnytv.core.model.Artwork

internal data class OppositeBannerArtwork(val art: Artwork, val painter: Painter?)
