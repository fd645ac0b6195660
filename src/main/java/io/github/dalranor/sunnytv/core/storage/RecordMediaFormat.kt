/*
 * Merges a played item's format badges and largest version into the cache and links it to
 * firstEpisodeOf, under the cache lock and only while the generation still matches; flush is told
 * whether either step changed anything.
 */
package io.github.dalranor.sunnytv.core.storage

import io.github.dalranor.sunnytv.core.model.MediaFormatBadge
import io.github.dalranor.sunnytv.core.model.SourceConfig

private fun recordMediaFormat(
    mediaId: String,
    badges: List<MediaFormatBadge>,
    largestVersionId: String?,
    source: SourceConfig,
    versionId: String,
    cache: MediaFormatCache,
    expectedGeneration: Long,
    firstEpisodeOf: List<String>
) {
    if (mediaId.isBlank()) return
    // With no badges and no largest version there is nothing to store.
    if (badges.isEmpty() && largestVersionId.isNullOrBlank()) return
    val key = formatVersionKey(source, mediaId, versionId)
    synchronized(cache.lock) {
        if (cache.generation != expectedGeneration) return@recordMediaFormat
        cache.load()
        val changedRecord = cache.mergeRecord(
            key,
            badges,
            largestVersionId,
            played = true
        )
        val changedEpisodes =
            cache.linkFirstEpisode(source, key.item, firstEpisodeOf)
        cache.flush(changedRecord || changedEpisodes)
    }
}
