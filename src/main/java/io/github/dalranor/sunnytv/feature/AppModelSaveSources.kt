/*
 * Writes the given source list to the store every time, unlike saveUpdatedSources.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun AppModel.saveSources(updated: List<SourceConfig>) {
    app.store.saveSources(updated)
}
