package io.github.dalranor.sunnytv.source.emby

import io.github.dalranor.sunnytv.core.model.Artwork

/**
 * Collects the native artwork of every episode found under the given parent, series and season.
 */
internal suspend fun EmbySource.episodeArtworkCandidates(parent: String?, series: String?, season: String?): List<Artwork> =
                    buildList {
                        // Candidates keep the order of the episodes; no episodes gives an empty
                        // list.
                        for (episode in artworkEpisodes(parent, series, season)) addAll(nativeArtwork(episode, true))
                    }
