/*
 * Fetches episode artwork within a time budget derived from the deadline, turning a timeout or any
 * ordinary exception into an empty list.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork

import java.util.concurrent.CancellationException

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun EmbySource.episodeCandidates(
    deadlineNanos: Long,
    parent: String,
    series: String,
    season: String,
): List<Artwork> = try {
    withTimeoutOrNull(artworkFallbackBudget(deadlineNanos)) {
        episodeArtwork(parent, series, season)
    }.orEmpty()
} catch (e: CancellationException) {
    // Rethrown so coroutine cancellation still propagates instead of being treated as a failed
    // fetch.
    throw e
} catch (e: Exception) {
    emptyList()
}
