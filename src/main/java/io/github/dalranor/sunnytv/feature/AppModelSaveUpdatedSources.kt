/*
 * Writes the given sources only when restoreSources is true, and otherwise does nothing.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig

internal suspend fun AppModel.saveUpdatedSources(updated: List<SourceConfig>) {
    if (restoreSources) {
        app.store.saveSources(updated)
    }
}
