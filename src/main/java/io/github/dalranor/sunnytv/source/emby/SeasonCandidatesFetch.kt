/*
 * Runs one season artwork lookup under a five-second limit and turns a timeout or ordinary failure
 * into an empty result.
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

internal class SeasonCandidatesFetch(
    private val slots: Semaphore,
    private val entry: MediaEntry,
    private val source: EmbySource,
    private val series: String,
    private val episodeRequests: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
    private val scope: CoroutineScope,
) {
    suspend operator fun invoke(): List<Artwork> {
        // This value is never reassigned here, so every fallback path returns an empty list.
        var fallback = emptyList<Artwork>()
        // This is the same five seconds as a nanoTime deadline, handed to the lookup alongside the
        // coroutine timeout.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        return try {
            withTimeoutOrNull(5_000) {
                seasonCandidatesInner(slots, entry, source, fallback, series, deadline, episodeRequests, scope)
            } ?: fallback
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            fallback
        }
    }
}
