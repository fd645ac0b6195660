/*
 * Collects native artwork for each episode returned by artworkEpisodes, flattening the per-episode
 * lists in order.
 */
package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork

internal suspend fun EmbySource.episodeArtwork(
    parent: String,
    series: String,
    season: String,
): List<Artwork> =
    artworkEpisodes(parent, series, season).flatMap { episode ->
        nativeArtwork(episode, false)
    }
