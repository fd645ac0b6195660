/*
 * Builds the latest-additions row. With the isUgreen config off, it makes one latest request. With
 * it on, it queries each library concurrently and merges the results.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.MediaEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal class LatestRowBuilder(
    private val source: EmbySource,
    private val libraries: Deferred<List<MediaEntry>>,
    private val warnings: MutableList<String>,
) {
    suspend operator fun invoke(scope: CoroutineScope): List<MediaEntry> {
        // This path makes a single unfiltered latest request and uses one fixed row label.
        if (!source.config.isUgreen) {
            return row(warnings, "最新入库") { source.latest() }
        }
        // At most three library requests are in flight at once.
        val limiter = Semaphore(3)
        // The first 24 libraries are asked for 6 items each. Results are flattened in library
        // order, and the first entry per key is kept. The row is then capped at 48.
        return libraries.await().take(24).map { library ->
            scope.async {
                limiter.withPermit {
                    row(warnings, "${library.title}最新入库") {
                        source.latest(library.id, 6)
                    }
                }
            }
        }.awaitAll().flatten()
            .distinctBy { it.key }
            .take(48)
    }
}
