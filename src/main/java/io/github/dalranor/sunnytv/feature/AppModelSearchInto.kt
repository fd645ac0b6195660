/*
 * Searches one source for the trimmed query and stores the page in pages under key. Ugreen sources
 * filter known Movie, Series and Episode entries by title, ignoring case and dropping duplicate
 * keys; other sources run the source's library query.
 */
package io.github.dalranor.sunnytv.feature

import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaPage
import io.github.dalranor.sunnytv.core.model.SourceConfig
import io.github.dalranor.sunnytv.source.MediaSource
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

internal suspend fun AppModel.searchInto(config: SourceConfig, query: String, key: String) {
    val page = if (config.isUgreen) {
        val matches = knownEntries()
            .filter {
                it.sourceId == config.id &&
                    it.type in setOf("Movie", "Series", "Episode") &&
                    it.title.contains(query.trim(), ignoreCase = true)
            }
            .distinctBy(MediaEntry::key)
        MediaPage(matches, matches.size)
    } else {
        app.media(config).library("", query = query.trim())
    }
    // Throws if the coroutine was cancelled during the search, so no page is written then.
    coroutineContext.ensureActive()
    pages[key] = page
}
