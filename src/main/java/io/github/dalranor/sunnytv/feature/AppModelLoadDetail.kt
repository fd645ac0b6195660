/*
 * Fetches similar entries from the source and stores them under entry.key, replacing any earlier
 * list.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.source.MediaSource

internal suspend fun AppModel.loadSimilarEntry(entry: MediaEntry, source: MediaSource) {
    similar[entry.key] = source.similar(entry.id)
}
