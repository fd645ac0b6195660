/*
 * Appends a source, saves the new list on the IO dispatcher, then publishes it, reports success
 * and refreshes.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.SourceConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AppModel.addDavSelection(config: SourceConfig, onSuccess: () -> Unit) {
    val updatedSources = sources + config
    // Saving may be skipped, because saveUpdatedSources writes only when restoreSources is set.
    withContext(Dispatchers.IO) { saveUpdatedSources(updatedSources) }
    // This is assigned only after the save returns, so a save that throws leaves the sources
    // unchanged.
    sources = updatedSources
    onSuccess()
    refresh()
}
