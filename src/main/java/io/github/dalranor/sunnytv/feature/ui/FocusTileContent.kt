/*
 * Supplies a tile's content as a composable object rather than a lambda. Each call draws the
 * entry's banner artwork filling the tile, with artwork candidates from rotatingHeroCardsArtwork
 * for this id, orientation and model.
 */
package io.github.dalranor.sunnytv.feature.ui

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.feature.AppModel

internal class FocusTileContent(
    private val media: MediaEntry,
    private val portrait: Boolean,
    private val id: String,
    private val model: AppModel,
) : @Composable (BoxScope, Boolean) -> Unit {
    @Composable
    override fun invoke(tile: BoxScope, focused: Boolean) {
        // Neither the tile scope nor the focused flag is read, so the artwork is drawn the same
        // way whether or not the tile has focus.
        BannerArtworkView(
            item = media,
            candidates = rotatingHeroCardsArtwork(id, portrait, model, media),
            portrait = portrait,
            modifier = Modifier.fillMaxSize(),
            widthPx = 320,
        )
    }
}
