/*
 * Fills home-screen backdrops for the first seven entries of a list and appends the rest
 * unchanged. The first pass starts or reuses a season artwork fetch for each entry that qualifies,
 * so all fetches run at once before the second pass awaits them in order. Season fetches are
 * shared per key within one call. Episode lookups share a concurrent map and a three-permit
 * semaphore that each fetch receives.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.model.MediaLogic
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore

internal class HomeArtworkLoader(private val items: List<MediaEntry>, private val source: EmbySource) {
    suspend fun load(
        scope: CoroutineScope,
    ): List<MediaEntry> {
        val slots = Semaphore(3)
        val seasonRequests = mutableMapOf<String, Deferred<List<Artwork>>>()
        val episodeRequests = ConcurrentHashMap<String, Deferred<List<Artwork>>>()
        return items.take(7).map { item ->
            val fallbackItem = MediaLogic.ownHomeArtwork(item)
            // A Season needs a landscape image when its own artwork is known to be portrait only
            // and the source reports no landscape candidate.
            val needsLandscape = item.type == "Season" &&
                source.hasOnlyKnownPortraitArtwork(source.nativeArtwork(item, false)) &&
                !source.hasLandscapeCandidate(item)
            item to if (
                item.sourceId != source.config.id || (item.type != "Series" && fallbackItem != null && !needsLandscape)
            ) {
                null
            } else {
                seasonCandidates(source, seasonRequests, scope, slots, episodeRequests, item)
            }
        }.map { (item, requestedArtwork) ->
            val fallbackItem = MediaLogic.ownHomeArtwork(item)
            val seasonArtwork = requestedArtwork?.await().orEmpty()
        // A Series prefers the first fetched image over its own artwork. Other types keep their
        // own artwork and fall back to the first fetched image.
        val home = if (item.type == "Series") seasonArtwork.firstOrNull() ?: fallbackItem else fallbackItem ?: seasonArtwork.firstOrNull()
        item.copy(homeBackdrop = home, homeArtworkCandidates = seasonArtwork.distinct().take(24))
        } + items.drop(7)
    }

    companion object {
        /** Shares one lazily started episode lookup per series, season and query key. */
        fun episodeCandidates(
            episodeRequests: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
            scope: CoroutineScope,
            source: EmbySource,
            seriesId: String,
            seasonId: String,
            query: String,
            deadline: Long,
        ): Deferred<List<Artwork>> = episodeRequests.computeIfAbsent("$seriesId\u0000$seasonId\u0000$query") {
            // A lazy start means the lookup runs only once a caller awaits or starts it, and
            // computeIfAbsent keeps one lookup per key.
            scope.async(start = CoroutineStart.LAZY) {
                source.episodeCandidates(deadline, seriesId, seasonId, query)
            }
        }

        private fun seasonCandidates(
            source: EmbySource,
            seasonRequests: MutableMap<String, Deferred<List<Artwork>>>,
            scope: CoroutineScope,
            slots: Semaphore,
            episodeRequests: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
            entry: MediaEntry,
        ): Deferred<List<Artwork>>? {
            if (source.config.isUgreen || entry.type !in setOf("Series", "Season", "Episode")) return null
            val series = if (entry.type == "Series") entry.id else entry.seriesId
            val seasonId = if (entry.type == "Season") {
                entry.id
            } else if (entry.type == "Episode" && entry.seasonId.isNotBlank()) {
                entry.seasonId
            } else {
                null
            }
            if (seasonId == null && series.isBlank()) return null
            // For example, an Episode with seasonId 9 keys as season:9 and a Series with id 42
            // keys as 42:latest, so entries of one season share a fetch.
            val key = seasonId?.let { "season:$it" } ?: "$series:${if (entry.type == "Series") "latest" else entry.season}"
            return seasonRequests.getOrPut(key) {
                scope.async { SeasonCandidatesFetch(slots, entry, source, series, episodeRequests, scope)() }
            }
        }
    }
}
