/*
 * Chooses which episode to play and decides when an end-of-episode countdown shows. choose and
 * orderedEpisodes both sort by season, then episode. orderedEpisodes also keeps only playable
 * "Episode" entries, one per key.
 */
package io.github.dalranor.sunnytv.core.model

object EpisodePlayback {
    fun countdownSeconds(positionMs: Long, durationMs: Long): Long? {
        if (durationMs <= 0L || positionMs < 0L || positionMs >= durationMs) return null
        val remaining = durationMs - positionMs
        if (remaining > 5_000L) return null
        // Rounds up to whole seconds, and only the last five seconds give a value: 2,500 ms
        // remaining gives (2,500 + 999) / 1,000 = 3.
        return (remaining + 999L) / 1_000L
    }

    fun orderedEpisodes(entries: List<MediaEntry>): List<MediaEntry> = entries
        .filter { it.type == "Episode" && it.isPlayable }
        .distinctBy { it.key }
        .sortedWith(compareBy({ it.season }, { it.episode }))

    fun choose(entries: List<MediaEntry>, fromStart: Boolean): MediaEntry? {
        val ordered = entries.filter { it.isPlayable }
            .sortedWith(compareBy({ it.season }, { it.episode }))
        if (fromStart) return ordered.firstOrNull()

        // A started but unplayed episode comes first, picking the one played most recently.
        val continueEpisode = ordered
            .filter { it.positionMs > 0L && !it.played }
            .maxWithOrNull(compareBy { it.lastPlayedAtMs })
        if (continueEpisode != null) return continueEpisode

        val newestWatched = ordered.filter { it.played }
            .maxWithOrNull(compareBy({ it.lastPlayedAtMs }, { it.season }, { it.episode }))
        if (newestWatched != null) {
            // Next comes the first unplayed episode after the most recently watched one; below, it
            // falls back to the first unplayed or first overall.
            val nextUnwatched = ordered.drop(ordered.indexOf(newestWatched) + 1)
                .firstOrNull { !it.played }
            if (nextUnwatched != null) return nextUnwatched
        }
        return ordered.firstOrNull { !it.played } ?: ordered.firstOrNull()
    }
}
