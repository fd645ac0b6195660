/*
 * Pages through a library's media formats from the source, 48 items per request, checks each page
 * and writes it into the shared cache under its lock. The run stops with INCOMPLETE if a page is
 * inconsistent or if the cache generation no longer equals expectedGeneration. Progress is
 * reported after each stored page, and the next request waits 120 ms.
 */
package io.github.dalranor.sunnytv.core.storage

import io.github.dalranor.sunnytv.source.MediaSource

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

internal suspend fun runPreload(
    api: MediaSource,
    libraryId: String,
    onProgress: (MediaFormatPreloadProgress) -> Unit,
    cache: MediaFormatCache,
    expectedGeneration: Long,
    key: CatalogueKey
): MediaFormatPreloadResult {
    var offset = 0
    var expectedTotal: Int? = null
    var complete = false
    // Holds ids from all pages so far; a duplicate id in any page ends the run.
    val seen = HashSet<String>()
    currentCoroutineContext().ensureActive()
    var page = api.mediaFormatPage(libraryId, offset, 48)
    do {
        // Reject pages whose total or size is inconsistent with what was already read
        if (page.total !in 0..50_000 ||
            expectedTotal?.let { it != page.total } == true ||
            page.items.size > 48 ||
            offset + page.items.size > page.total ||
            (page.items.isEmpty() && offset < page.total)
        ) {
            return MediaFormatPreloadResult.INCOMPLETE
        }
        page.items.forEach {
            if (it.sourceId != api.config.id || it.id.isBlank() || !seen.add(it.id)) {
                return MediaFormatPreloadResult.INCOMPLETE
            }
        }
        expectedTotal = page.total
        offset += page.items.size
        // For a total of 100, offsets go 48, 96, 100, so only the last page is written with
        // complete set.
        complete = offset == page.total
        val written = withContext(Dispatchers.IO) {
            synchronized(cache.lock) {
                // The check runs under the lock, so a generation change between pages discards
                // this page before it is written.
                if (cache.generation != expectedGeneration) return@withContext false
                cache.preloaded.writePage(
                    api.config,
                    key,
                    page.items,
                    complete
                )
                true
            }
        }
        if (!written) return MediaFormatPreloadResult.INCOMPLETE
        onProgress(MediaFormatPreloadProgress(offset, page.total))
        if (!complete) delay(120L)
        if (!complete) {
            currentCoroutineContext().ensureActive()
            page = api.mediaFormatPage(libraryId, offset, 48)
        }
    } while (!complete)
    return MediaFormatPreloadResult.COMPLETE
}
