/*
 * Fetches episode artwork candidates within a time budget derived from the deadline; a timeout or
 * any exception other than cancellation produces an empty list instead of failing.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CancellationException

/**
 * Cancellation is rethrown so callers stay cancellable.
 */
internal suspend fun EmbySource.episodeArtworkWithinDeadline(deadlineNano: Long, parent: String?, series: String?, season: String?): List<Artwork> = try {
                    withTimeoutOrNull(artworkFallbackBudget(deadlineNano)) { episodeArtworkCandidates(parent, series, season) }
                        .orEmpty()
                } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
