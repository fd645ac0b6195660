/*
 * Gathers the episodes under a series or season by walking one or two levels of children and
 * returning them in playback order.
 */
package io.github.dalranor.sunnytv.source.fnos

import io.github.dalranor.sunnytv.core.model.EpisodePlayback
import io.github.dalranor.sunnytv.core.model.MediaEntry
import io.github.dalranor.sunnytv.core.network.SourceException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.ensureActive

internal suspend fun FnosSource.episodesOf(item: MediaEntry): List<MediaEntry> {
    // A season's children are returned as fetched, without the reordering applied to a whole
    // series.
    if (item.type == "Season") return children(item)
    val result = mutableListOf<MediaEntry>()
    val seasons = children(item)
    if (seasons.size > 200) throw SourceException("飞牛影视季数超过安全上限，请进入具体一季")
    // Cancellation is checked before each season fetch. The episode limit is checked only after a
    // season is added, so the list can pass 10,000 by up to one season before it throws.
    seasons.forEach { season -> coroutineContext.ensureActive(); result += children(season);
        if (result.size > 10_000) throw SourceException("飞牛影视单集数量超过安全上限") }
    return EpisodePlayback.orderedEpisodes(result)
}
