/*
 * Gathers artwork for an entry while holding a permit from slots, so the semaphore limits how many
 * of these run at once. Native artwork of the entry's seasons is loaded and written to retained
 * before any episode lookup, then returned as is unless those images are portrait-only with no
 * landscape candidate, or a Series or Season has no artwork on its first season.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork
import io.github.dalranor.sunnytv.core.model.MediaEntry

import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun EmbySource.seasonCandidates(
    slots: Semaphore,
    entry: MediaEntry,
    retained: Ref.ObjectRef<List<Artwork>?>,
    series: String,
    deadlineNanos: Long,
    episodeRequests: ConcurrentHashMap<String, Deferred<List<Artwork>>>,
    scope: CoroutineScope,
): List<Artwork> = slots.withPermit {
    // A Season entry stands for itself; any other type resolves its seasons.
    val seasons = if (entry.type == "Season") listOf(entry) else artworkSeasons(entry)
    val native = seasons.flatMap { season -> nativeArtwork(season, false) }
    retained.element = native
    val season = seasons.firstOrNull()
    val collection = season?.let { nativeArtwork(it, false) }.orEmpty()
    val needsImages = hasOnlyKnownPortraitArtwork(native) && !hasLandscapeCandidate(entry)
    val needsParentImages = entry.type in setOf("Series", "Season") && collection.isEmpty()
    // Episode artwork is only fetched when the season artwork alone is not enough.
    if (season == null || !(needsImages || needsParentImages)) return@withPermit native
    // Episode artwork is awaited through the shared request map and scope, then combined with the
    // native list.
    val episode = episodeRequests.episodeCandidates(
        parent = season.id,
        series = series,
        season = season.id,
        scope = scope,
        source = this,
        deadlineNanos = deadlineNanos,
    ).await()
    completedArtworkDirection(episode, native)
}
