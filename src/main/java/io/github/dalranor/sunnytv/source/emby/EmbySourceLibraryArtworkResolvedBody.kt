/*
 * Resolves artwork for one media entry while holding a permit from a shared semaphore, under a
 * five-second limit. On a timeout or an ordinary error it returns the last result it holds instead
 * of failing.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun EmbySource.libraryArtworkResolvedBody(
    slots: Semaphore,
    entry: MediaEntry,
    map: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
    scope: CoroutineScope,
): List<Artwork> {
    var art = emptyList<Artwork>()
    return try {
        slots.withPermit {
            // The nanoTime deadline gives the lookup the same five-second budget as the coroutine
            // timeout below.
            val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
            withTimeoutOrNull(5_000) {
                art = episodeArtworkLookup(entry, deadline, art, map, scope)
                art
            } ?: art
        }
    } catch (cancelled: CancellationException) {
        // Rethrown so that cancellation by the caller still propagates instead of being swallowed
        // as an ordinary error.
        throw cancelled
    } catch (error: Exception) {
        // Any other failure returns the last assigned list, which is empty if the lookup never
        // returned.
        art
    }
}
