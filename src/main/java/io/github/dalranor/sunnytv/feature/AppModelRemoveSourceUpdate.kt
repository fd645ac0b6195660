/*
 * Saves the updated source list, then drops the stored positions and artwork for the id.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun AppModel.removeSourceUpdate(updated: List<SourceConfig>, id: String) {
    app.store.saveSources(updated)
    app.store.removePositions(id)
    app.removeArtwork(id)
}
